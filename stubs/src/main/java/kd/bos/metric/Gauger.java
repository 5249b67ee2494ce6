// Stand-in for the platform's gauge: a value read on demand from its supplier.
package kd.bos.metric;

import java.util.function.Supplier;

public class Gauger<T> {

    private volatile Supplier<T> valueSupplier;

    public void setValueSupplier(Supplier<T> valueSupplier) {
        this.valueSupplier = valueSupplier;
    }

    @Override
    public String toString() {
        Supplier<T> s = valueSupplier;
        return String.valueOf(s == null ? null : s.get());
    }
}
