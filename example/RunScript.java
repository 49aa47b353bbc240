import com.peldaria.mobile.ConsoleMobileEventListener;
import com.peldaria.mobile.MobileFileClient;
import com.peldaria.mobile.client.IOSPlaybackClient;
import com.peldaria.mobile.xml.MobileXMLClient;
import java.net.URL;
import java.util.HashMap;

/**
 * Runs a JS or XML script file against an iOS device behind an Appium hub, printing each step.
 *
 * java -cp <classpath> example/RunScript.java <hubUrl> <script.js|script.xml> [key=value capabilities...]
 */
public class RunScript {
    public static void main(String[] args) throws Exception {
        HashMap<String, String> properties = new HashMap<>();
        properties.put("platformName", "iOS");
        for (int i = 2; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            properties.put(pair[0], pair[1]);
        }
        IOSPlaybackClient client = new IOSPlaybackClient(new URL(args[0]), properties);
        MobileFileClient files = new MobileFileClient(new MobileXMLClient(client));
        files.addMobileEventListener(new ConsoleMobileEventListener());
        if (args[1].endsWith(".xml")) {
            files.processXMLFile(args[1]);
        } else {
            files.processJSFile(args[1]);
        }
        System.out.println(client.getSource());
        System.exit(0);
    }
}
