/*
 * Backs the positioner's state, flags and mode accessors with numbered native core parameters.
 * Reading and writing state, and reading and writing flags, each use different parameter ids.
 */
package com.selrolix;

import android.content.Context;

final class NativeParameterStore extends SensorPositioner {

    NativeParameterStore(Context context) {
        this.context = context;
    }

    @Override
    final int readState() {
        return SelroLixCore.jniGetParameter((short) 1);
    }

    @Override
    final void writeState(int state) {
        SelroLixCore.jniSetParameter((short) 3, state);
    }

    /**
     * After the key is set, a true startTracking result looks up a cached floor stored under the
     * same id and writes its level as the mode. An unknown id writes nothing.
     */
    @Override
    final void setKey(String buildingId) {
        // with the indoor selection and no building selected there is no building key to send
        if (buildingId.isEmpty())
            return;
        super.setKey(buildingId);
        if (startTracking()) {
            Floor floor = CachingBuildingManager.floorsById.get(buildingId);
            if (floor != null)
                writeMode(floor.getLevel());
        }
    }

    @Override
    final int readFlags() {
        return SelroLixCore.jniGetParameter((short) 2);
    }

    @Override
    final void writeFlags(int flags) {
        SelroLixCore.jniSetParameter((short) 4, flags);
    }

    @Override
    final void writeMode(int state) {
        SelroLixCore.jniSetParameter((short) 1, state);
    }

    @Override
    final void writeStateValue(int state) {
        SelroLixCore.jniSetParameter((short) 2, state);
    }
}
