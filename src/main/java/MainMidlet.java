/*
 * MIDlet entry point that shows one MainScreen on start, forwards pause to it as a hide notice,
 * and lets other code end the app through a static quit using the stored instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet{

    public static Display display = null;
    private static MainMidlet instance;
    private MainScreen mainScreen = new MainScreen();

    public MainMidlet()
    {
        instance = this;

    }

    public void startApp()
    {
        // The shared display stays null until the platform first calls startApp.
        display = Display.getDisplay(this);
        display.setCurrent(mainScreen);
    }

    public void pauseApp()
    {
        if(mainScreen != null)
            mainScreen.hideNotify();
    }

    public void destroyApp(boolean unconditional)
    {
    }

    public static void quit()
    {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
