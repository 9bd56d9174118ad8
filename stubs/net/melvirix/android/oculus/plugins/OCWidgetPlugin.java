/* Stand-in for the 360-degree library's image widget (see Oculus): an image hotspot with a normal and a focused image. */
package net.melvirix.android.oculus.plugins;

import net.melvirix.android.oculus.models.OCHotspotBuilder;
import net.melvirix.android.oculus.plugins.hotspot.OCSimpleHotspot;

public class OCWidgetPlugin extends OCSimpleHotspot {

    public OCWidgetPlugin(OCHotspotBuilder builder) {
        super(builder);
    }
}
