/*
 * Stand-in for the Sunmi printer service's callback interface (a device's AIDL type, served by no
 * registry). The app only ever passes null for it.
 */
package woyou.aidlservice.jiuiv5;

import android.os.IInterface;

public interface ICallback extends IInterface {
}
