// Stand-in for FlycoDialog's item listener (the library is not served): an entry was chosen.
package com.flyco.dialog.b;

import android.view.View;
import android.widget.AdapterView;

public interface b {
    void a(AdapterView<?> parent, View view, int position, long id);
}
