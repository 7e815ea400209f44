// Stand-in for the terminal's Neptune Lite service: accepts the API level and version of LiteApiLevel or lower ones.
package com.braterix.stubs.neptune;

import com.pax.neptunelite.serviceinterface.LiteApiLevel;
import com.pax.neptunelite.serviceinterface.NeptuneLiteProvider;

public class NeptuneLiteService extends NeptuneLiteProvider.Stub {
    @Override
    public boolean checkLevel(int level, int ver) {
        return level < LiteApiLevel.getLevel() || level == LiteApiLevel.getLevel() && ver <= LiteApiLevel.getVer();
    }
}
