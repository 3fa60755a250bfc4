/*
 * Runs a command-line login against one server: it builds a client from the address and secret
 * arguments, opens one session, and sends the user name with a password, printing each reply's
 * code and Reply-Message. An Access-Challenge sends it round again, with the next line of standard
 * input as the password and the reply's State attached; any other code ends the loop.
 */
import com.pelvaro.radius.RadiusClient;
import com.pelvaro.radius.RadiusConfiguration;
import com.pelvaro.radius.RadiusPacket;
import com.pelvaro.radius.RadiusSession;
import com.pelvaro.radius.impl.RadiusClientFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Authenticates a user: sends an Access-Request and prints the reply's code and Reply-Message.
 * While the reply is an Access-Challenge, reads the answer from standard input and sends it, with
 * the State received, on the same session.
 * <p>
 * Usage: java -cp target/classes examples/Authenticate.java HOST:PORT SECRET USER PASSWORD
 */
public class Authenticate {

    public static void main(String[] args) throws Exception {
        RadiusConfiguration configuration = RadiusClientFactory.createConfiguration();
        configuration.setServers(new String[] { args[0] });
        configuration.setSecret(args[1]);
        RadiusClient client = RadiusClientFactory.createClient(configuration);
        RadiusSession session = client.createSession();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String password = args[3];
        // Null on the first pass, so the first request carries no State.
        byte[] state = null;
        try {
            // At end of standard input readLine returns null, which ends the loop without another
            // request.
            while (password != null) {
                RadiusPacket request = client.createPacket(RadiusPacket.CODE_ACCESS_REQUEST);
                request.setUserName(args[2]);
                request.setUserPassword(password);
                if (state != null) {
                    request.setAttribute(RadiusPacket.ATTRTYPE_STATE, state);
                }
                RadiusPacket reply = session.sendRequest(request);
                System.out.println("Code " + reply.getCode() + ": "
                        + reply.getStringAttribute(RadiusPacket.ATTRTYPE_REPLY_MESSAGE));
                if (reply.getCode() != RadiusPacket.CODE_ACCESS_CHALLENGE) {
                    break;
                }
                // Null when the challenge has no State, and then the next request goes without
                // one.
                state = reply.getAttribute(RadiusPacket.ATTRTYPE_STATE);
                password = input.readLine();
            }
        } finally {
            // Runs even when sendRequest throws, so the session's endpoint always goes back to the
            // client.
            session.close();
        }
    }
}
