// Stand-in for the Fetch download manager's fetch2core.Func (not served by any registry): a result callback.
package com.tonyodev.fetch2core;

public interface Func<R> {
    void call(R result);
}
