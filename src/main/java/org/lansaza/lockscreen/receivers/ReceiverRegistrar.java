/*
 * A single method through which a receiver registers itself with a given Context.
 */
package org.lansaza.lockscreen.receivers;

import android.content.Context;

import androidx.annotation.NonNull;

public interface ReceiverRegistrar {
    void register(@NonNull Context context);
}
