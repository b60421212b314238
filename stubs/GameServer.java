import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;

/**
 * Stand-in for the publisher's game server, on this machine: it answers the registration form's
 * GET /GameServer/Server?...operate=sendinfo... with a short body and prints the fields it received.
 * Run: java -cp target/classes GameServer [port] (8080 by default, as Config.ini's CNF SERVER says).
 */
public class GameServer
{
	public static void main(String[] args) throws Exception
	{
		ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("GameServer on port " + server.getLocalPort());
		while (true) {
			Socket socket = server.accept();
			try {
				answer(socket);
			} catch (Exception e) {
				e.printStackTrace();
			}
			socket.close();
		}
	}

	private static void answer(Socket socket) throws Exception
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		String[] request = in.readLine().split(" ");
		String body = "NO";
		int query = request[1].indexOf('?');
		if (request[1].startsWith("/GameServer/Server?") && request[1].indexOf("operate=sendinfo") > 0) {
			StringBuffer fields = new StringBuffer("sendinfo:");
			String[] pairs = request[1].substring(query + 1).split("&");
			for (int i = 0; i < pairs.length; i++) {
				fields.append(' ').append(URLDecoder.decode(pairs[i], "UTF-8"));
			}
			System.out.println(fields);
			body = "OK";
		}
		OutputStream out = socket.getOutputStream();
		out.write(("HTTP/1.0 " + (body.equals("OK") ? "200 OK" : "404 Not Found") + "\r\nContent-Type: text/plain\r\n"
				+ "Content-Length: " + body.length() + "\r\n\r\n" + body).getBytes("UTF-8"));
		out.flush();
	}
}
