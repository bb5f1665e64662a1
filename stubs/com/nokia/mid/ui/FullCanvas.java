// Stand-in for the phone's own Nokia UI API, which no registry serves: a canvas that puts itself
// in full screen mode, and nothing more.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas() {
        this.setFullScreenMode(true);
    }
}
