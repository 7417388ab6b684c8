/*
 * Pairs a battle presenter with a view that renders battle data of type T or reports an error.
 */
package unnamed;

public interface BattleContract {

  interface Presenter extends BasePresenter {
  }

  interface ContractView<T> extends BaseView<Presenter> {
    void showBattle(T data);

    void showError(Throwable e);
  }
}
