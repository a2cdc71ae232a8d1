/*
 * Describes a navigation action carrying one boolean flag, which getArguments packs into a Bundle
 * under the key "enableSetup"; equality, hashing and toString depend only on that flag.
 */
package app.navigation.lockscreen;

import android.os.Bundle;

import androidx.navigation.NavDirections;

import cyou.joiplay.wyplzs.R;

public final class ActionGlobalLockScreenFragment implements NavDirections {
  public final boolean enableSetup;

  public ActionGlobalLockScreenFragment(boolean enableSetup) {
    this.enableSetup = enableSetup;
  }

  @Override
  public int getActionId() {
    return R.attr.action_global_lockScreenFragment;
  }

  @Override
  public Bundle getArguments() {
    // A fresh Bundle is built on every call, so edits to a returned Bundle never reach this
    // object.
    Bundle __result = new Bundle();
    __result.putBoolean("enableSetup", this.enableSetup);
    return __result;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
        return true;
    }
    if (object == null || getClass() != object.getClass()) {
        return false;
    }
    ActionGlobalLockScreenFragment that = (ActionGlobalLockScreenFragment) object;
    if (enableSetup != that.enableSetup) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Maps true to 1 and false to 0, matching equals, which compares only enableSetup.
    return enableSetup ? 1 : 0;
  }

  @Override
  public String toString() {
    return "ActionGlobalLockScreenFragment(enableSetup=" + enableSetup + ")";
  }
}
