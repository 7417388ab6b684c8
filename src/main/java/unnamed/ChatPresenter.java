package unnamed;

/**
 * The owner of a chat list that its rows (BaseChatItem) are handed; rows that need more cast it
 * to ChatItemActions.
 */
public interface ChatPresenter {
}
