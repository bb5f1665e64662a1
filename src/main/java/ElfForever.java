import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the platform starts. It shows the game canvas full screen; the canvas runs its own
 * thread and ends the MIDlet through instance.
 */
public final class ElfForever extends MIDlet
{
    public static ElfForever instance;
    
    public ElfForever() {
        ElfForever.instance = this;
    }
    
    @Override
    protected final void startApp() {
        Display.getDisplay(this).setCurrent(GameCanvas.getInstance());
    }
    
    @Override
    protected final void pauseApp() {
    }
    
    @Override
    protected final void destroyApp(final boolean unconditional) {
    }
}
