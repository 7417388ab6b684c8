/*
 * Carries one value as use-case response values.
 */
package unnamed;

public class ValueHolder<T> implements UseCase.ResponseValues {

    private T value;

    public ValueHolder(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
