// Stand-in for the Aldmoor game client, which can't be had here: notes in client.log that it was started, then exits.
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class Client {

	public static void main(String[] args) throws Exception {
		Files.writeString(Paths.get("client.log"), "client started\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}
}
