/*
 * Mutable one-value box letting an executor lambda hand back a value, such as an error.
 */
package tw.torrevex.macos.database;

public final class ValueHolder<T>
{
    private T value;

    public final T getValue() {
        return this.value;
    }

    public final void setValue(final T value) {
        this.value = value;
    }
}
