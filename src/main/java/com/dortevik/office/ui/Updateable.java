/*
 * Lets a component receive new data as a Bundle through onUpdate.
 */
package com.dortevik.office.ui;

import android.os.Bundle;

public interface Updateable  {
    public void onUpdate(Bundle bundle);
}
