/*
 * Stand-in for LitePal's model base class (see org.litepal.LitePal in stubs/).
 */
package org.litepal.crud;

import org.litepal.LitePal;

public class LitePalSupport {

    /**
     * The row key once saved, else 0.
     */
    public transient long baseObjId;

    public boolean save() {
        return LitePal.save(this);
    }
}
