// Stand-in for the PC server program that the app talks to (the real one, for Windows, turns the datagrams into key
// presses for the game; it can't be had here). It owns UDP 44444, answers each search probe "5" with "51" and its name
// (give one of at most 16 bytes: the app reads 18) to the prober's port 44444, and prints each datagram it gets with its sender,
// one a line, until stopped. Run it with run-server.sh beside it: the app owns UDP 44444 on this machine.
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class FretsServer {
	public static void main(String[] args) throws Exception {
		byte[] answer = ("51" + (args.length > 0 ? args[0] : "stand-in")).getBytes();
		try (DatagramSocket sock = new DatagramSocket(44444)) {
			byte[] message = new byte[64];
			DatagramPacket packet = new DatagramPacket(message, message.length);
			while (true) {
				packet.setLength(message.length);
				sock.receive(packet);
				String text = new String(message, 0, packet.getLength());
				System.out.println(packet.getAddress().getHostAddress() + ": " + text);
				if (text.equals("5"))
					sock.send(new DatagramPacket(answer, answer.length, packet.getAddress(), 44444));
			}
		}
	}
}
