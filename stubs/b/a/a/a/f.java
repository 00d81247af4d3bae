// Stand-in for the DFU library's listener helper (obfuscated name b.a.a.a.f), which no registry
// serves. Written from the SDK's calls.
package b.a.a.a;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers the listeners that the DFU service reports to.
 */
public class f {

    static final List<c> listeners = new ArrayList<>();

    public static void a(Context context, c listener) {
        listeners.add(listener);
    }

    public static void b(Context context, c listener) {
        listeners.remove(listener);
    }
}
