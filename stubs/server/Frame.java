/*
 * Stand-in game server: one frame of the client's protocol (the layout of unnamed.PacketBuilder),
 * read from or written to a socket. Written apart from the client's classes.
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A frame, big-endian: int length (11 + body), byte main, byte sub (signed), byte result,
 * int seq (the request's; a reply repeats it, a push has 0), int user (server: 0), body.
 * Strings are u16 length + modified UTF-8 (DataOutput.writeUTF), as the client's Packet reads them.
 */
public final class Frame {

	private static final int HEADER = 11;

	public final byte main;

	public final byte sub;

	public byte result;

	public int seq;

	/** The user id the client wrote (0 before login). */
	public int user;

	private final DataInputStream in;

	private final ByteArrayOutputStream bytes;

	private final DataOutputStream out;

	private Frame(byte main, byte sub, byte[] body) {
		this.main = main;
		this.sub = sub;
		in = body == null ? null : new DataInputStream(new ByteArrayInputStream(body));
		bytes = body == null ? new ByteArrayOutputStream() : null;
		out = body == null ? new DataOutputStream(bytes) : null;
	}

	/** A push (seq 0) to write. */
	public static Frame push(int main, int sub) {
		return new Frame((byte) main, (byte) sub, null);
	}

	/** The reply to this request: same seq. */
	public Frame reply(int main, int sub) {
		Frame f = push(main, sub);
		f.seq = seq;
		return f;
	}

	/** Reads one frame; throws EOFException at the end of the stream. */
	public static Frame read(DataInputStream s) throws IOException {
		int length = s.readInt();
		if (length < HEADER)
			throw new IOException("bad frame length " + length);
		byte main = s.readByte();
		byte sub = s.readByte();
		byte result = s.readByte();
		int seq = s.readInt();
		int user = s.readInt();
		byte[] body = new byte[length - HEADER];
		s.readFully(body);
		Frame f = new Frame(main, sub, body);
		f.result = result;
		f.seq = seq;
		f.user = user;
		return f;
	}

	/** Writes the whole frame. */
	public void write(DataOutputStream s) throws IOException {
		byte[] body = bytes.toByteArray();
		s.writeInt(HEADER + body.length);
		s.writeByte(main);
		s.writeByte(sub);
		s.writeByte(result);
		s.writeInt(seq);
		s.writeInt(0);
		s.write(body);
		s.flush();
	}

	/** main*256 + sub, the client's command number. */
	public int command() {
		return main * 256 + sub;
	}

	public String readString() throws IOException {
		return in.readUTF();
	}

	public int readInt() throws IOException {
		return in.readInt();
	}

	public long readLong() throws IOException {
		return in.readLong();
	}

	public byte readByte() throws IOException {
		return in.readByte();
	}

	public short readShort() throws IOException {
		return in.readShort();
	}

	public Frame writeByte(int v) throws IOException {
		out.writeByte(v);
		return this;
	}

	public Frame writeShort(int v) throws IOException {
		out.writeShort(v);
		return this;
	}

	public Frame writeInt(int v) throws IOException {
		out.writeInt(v);
		return this;
	}

	public Frame writeLong(long v) throws IOException {
		out.writeLong(v);
		return this;
	}

	public Frame writeString(String v) throws IOException {
		out.writeUTF(v);
		return this;
	}

	public Frame writeBytes(byte[] v) throws IOException {
		out.write(v);
		return this;
	}
}
