/*
 * Declares a logger with a tag and name whose debug text comes lazily from a supplier.
 */
package utw.android.logging;

public interface ILogger {
    public interface MessageSupplier {
        public String supply();
    }

    public String getTag();
    public String getName();
    public void d(MessageSupplier msg);
}
