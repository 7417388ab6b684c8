package unnamed;

public class ValueHolder<T> implements EventChannel.Event {

    private T value;

    public ValueHolder(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
