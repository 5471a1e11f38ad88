package app.scan;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.MalformedChunkCodingException;

/**
 * A simple ICAP client.
 * <p>
 * Use {@link #options(URI)} to query an ICAP server for its options. Use
 * {@link #respmod(URI, File)} to scan a file at an ICAP server, optionally
 * sending a preview first.
 */
public final class IcapClient {
	/** The request methods this client can send. */
	enum RequestMethod {
		/** ICAP options request. */
		ICAP_REQUEST_OPTIONS,
		/** ICAP respmod request. */
		ICAP_REQUEST_RESPMOD
	};

	/** Simple statuses that describe the result of a request. */
	public enum Status2 {
		/** The ICAP request was completed successfully. */
		OK(1),
		/** The request was cancelled. */
		CANCELLED(2),
		/** Couldn't open a socket connection to the ICAP server. */
		CANT_CONNECT(3),
		/** The TLS handshake or the hostname verification failed. */
		SERVER_NOT_TRUSTED(4),
		/** The file to be sent could not be read. */
		NO_CONTENT(5),
		/** Unexpected 100 (continue) sent by the server. */
		UNEXPECTED_100(6),
		/** The connection was closed in between while parsing the reply. */
		UNEXPECTED_CLOSE(7),
		/** The reply from the server could not be parsed. */
		MALFORMED_REPLY(8),
		/** The reply from the server timed out. */
		READ_TIMEOUT(9),
		SKELETON_APK_REQUIRED(10);

		/** The numeric code of this status. */
		final int code;

		Status2(int code) {
			this.code = code;
		}
	}

	/**
	 * The numeric ICAP status code of the reply. Valid only if the request was
	 * Completed.
	 */
	public int statusCode;
	/**
	 * The headers received as reply to the request. Valid only if the request
	 * was completed.
	 */
	public final Map<String, String> responseHeaders = new TreeMap<String, String>(
			String.CASE_INSENSITIVE_ORDER);
	/** The body of the reply. Valid only if the request was completed. */
	byte[] body;
	/**
	 * If set, the RESPMOD request allows 399 in addition to 204; otherwise
	 * only 204 is allowed.
	 */
	boolean allow204;
	/** The status codes of all replies received. */
	List<Integer> statusCodes = new ArrayList<Integer>();
	/** Predefined headers to be added on all requests. */
	private final Map<String, String> requestHeaders = new LinkedHashMap<String, String>();
	/** Extra headers to be added on all requests. */
	Map<String, String> extraHeaders = new LinkedHashMap<String, String>();
	/** The passed in URI. */
	private URI uri;
	/** Pending headers to add to the headers buffer on the next write */
	final Map<String, String> pendingHeaders = new LinkedHashMap<String, String>();
	/** Set when the request was cancelled. */
	private volatile boolean cancelled;
	/** Currently held socket. */
	private volatile Socket socket;
	/** Whether to connect to the ICAP server over TLS. */
	boolean secure;
	/** The user agent string to pass along. */
	String userAgent;
	/** Number of bytes written during the transaction. */
	long bytesSent;
	/** Number of bytes read during the transaction. */
	long bytesReceived;
	/**
	 * The length of the preview to send in the RESPMOD. A value of 0 can be
	 * used for a zero byte preview. A negative value is used for no preview.
	 * The default value is -1.
	 */
	int previewLength = -1;
	/**
	 * True only if the server answered the RESPMOD preview without asking for
	 * the rest of the file.
	 */
	boolean completed;
	/** Time taken for the entire RESPMOD request, or 0. */
	long durationMs;

	/**
	 * Reads a chunk from the given stream and puts it in the output stream.
	 * 
	 * @param input
	 *            the source ICAP stream.
	 * @param output
	 *            the destination of the data.
	 * @return the size of the chunk read.
	 * @throws SocketTimeoutException
	 *             if the socket timed out.
	 * @throws IOException
	 *             if the socket was closed in between reading.
	 * @throws NumberFormatException
	 *             if the chunk size could not be parsed.
	 */
	private static int readChunk(InputStream input, OutputStream output)
			throws IOException {
		StringBuffer chunk_sizeb = new StringBuffer();
		int chunk_size = -1;
		int last_read = -1;

		while (last_read != '\r') {
			last_read = input.read();
			if (last_read == -1) {
				throw new EOFException("Stream closed while reading chunk size");
			}

			if (last_read == '\r') {
				String chunk_size_val = chunk_sizeb.toString().trim();
				int endpos = chunk_size_val.indexOf(';');
				// A ';' at index 0 is not cut off, so parsing then fails with
				// NumberFormatException.
				if (endpos > 0) {
					chunk_size_val = chunk_size_val.substring(0, endpos);
				}
				// Radix-16 parsing accepts a leading '-', hence the check below, and sizes above
				// 7fffffff throw NumberFormatException. Example: "1a;ieof" is cut at ';' and gives
				// 26.
				chunk_size = Integer.parseInt(chunk_size_val, 16);
				if (chunk_size < 0) {
					throw new MalformedChunkCodingException("Invalid chunk size");
				}
				if (input.read() != '\n') {
					throw new MalformedChunkCodingException("Newline expected");
				}
			} else {
				chunk_sizeb.append((char) last_read);
			}
		}

		// Data is read in slices of at most 5000 bytes. A zero-size chunk gets an empty buffer and
		// skips the loop.
		byte[] buffer = new byte[Math.min(chunk_size, 5000)];
		int total_read = 0;
		while (total_read < chunk_size) {
			int amount_read = input.read(buffer, 0,
					Math.min(buffer.length, chunk_size - total_read));
			if (amount_read == -1) {
				throw new EOFException("Stream closed while reading chunk data");
			}
			output.write(buffer, 0, amount_read);
			total_read += amount_read;
		}

		// Every chunk, including the final zero-length one, must be followed directly by CRLF, so
		// trailer lines after the last chunk are rejected as malformed.
		if (input.read() != '\r') {
			throw new MalformedChunkCodingException("Newline expected");
		}
		if (input.read() != '\n') {
			throw new MalformedChunkCodingException("Newline expected");
		}

		return chunk_size;
	}

	/**
	 * Gets the numeric code of an ICAP status line.
	 * 
	 * @param statusLine
	 *            the status line to parse.
	 * @return the numeric code of an ICAP status line.
	 */
	private static int parseStatusCode(String statusLine) {
		// Example: "ICAP/1.0 204 No Content" gives 204. Any other version string, a missing code,
		// or a second space before the code gives -1, the value reset() uses for no status.
		String values[] = statusLine.split(" ");

		try {
			if ("ICAP/1.0".equals(values[0].trim())) {
				return Integer.parseInt(values[1]);
			}
		} catch (NumberFormatException exc) {
			return -1;
		} catch (ArrayIndexOutOfBoundsException exc) {
			return -1;
		}

		return -1;
	}

	/**
	 * Reads a chunked body and stores it in {@link #body}.
	 * 
	 * @param input
	 *            the source ICAP stream.
	 * @param header_gap
	 *            the number of bytes to skip before the body starts.
	 * @return the status of the read.
	 */
	private Status2 readBody(InputStream input, int header_gap) {
		Status2 status = Status2.OK;
		ByteArrayOutputStream output = new ByteArrayOutputStream();

		// The catch order matters. SocketTimeoutException and MalformedChunkCodingException are
		// both IOExceptions, so caught after IOException they would be reported as
		// UNEXPECTED_CLOSE.
		try {
			if (header_gap > 0) {
				int skipped = 0;
				do {
					long n = input.skip(header_gap - skipped);
					if (n <= 0) {
						if (input.read() == -1) {
							throw new EOFException("Stream closed while skipping to body");
						}
						n = 1;
					}
					skipped += n;
				} while (skipped < header_gap);
			}

			// readChunk returns 0 only for the last chunk, which ends the body.
			while (readChunk(input, output) > 0) {
			}
		} catch (SocketTimeoutException exc) {
			status = Status2.READ_TIMEOUT;
		} catch (MalformedChunkCodingException exc) {
			status = Status2.MALFORMED_REPLY;
		} catch (IOException exc) {
			status = Status2.UNEXPECTED_CLOSE;
		} catch (NumberFormatException exc) {
			status = Status2.MALFORMED_REPLY;
		}

		// body is set even after a failure and then holds what was decoded before it.
		body = output.toByteArray();
		return status;
	}

	/**
	 * Sends the contents of a file to a stream as a chunked body. Closes the
	 * InputStream to the file.
	 * 
	 * @param output
	 *            the destination of the data.
	 * @param inputFile
	 *            the source of the data.
	 * @param bodyLength
	 *            length of the body to be sent.
	 * @param skipBytes
	 *            the number of bytes to skip from the start of the file.
	 * @param eof
	 *            was this the end of the file?
	 * @return the most serious status returned.
	 */
	private static Status2 writeFileBody(OutputStream output,
			File inputFile, long bodyLength, long skipBytes,
			boolean eof) {
		// A zero-length body is just the terminating chunk, "0", or "0; ieof" when eof is set. The
		// contents of zeroChunk are never written.
		if (bodyLength == 0) {
			Status2 status = Status2.OK;
			byte[] zeroChunk = { 0 };
			try {
				writeChunk(zeroChunk, 0, output, eof);
			} catch (IOException exc) {
				status = Status2.UNEXPECTED_CLOSE;
			}
			return status;
		}

		BufferedInputStream input = null;
		FileInputStream fileInput = null;
		int amount_read;
		byte[] buffer;

		try {
			fileInput = new FileInputStream(inputFile);
			input = new BufferedInputStream(fileInput);
			// skipBytes lets the part after a preview start where the preview stopped. skip may
			// return fewer bytes than asked, hence the loop.
			if (skipBytes > 0) {
				int skipped = 0;
				do {
					skipped += input.skip(skipBytes - skipped);
				} while (skipped < skipBytes);
			}
		} catch (IOException e) {
			if (input != null) {
				try {
					input.close();
				} catch (IOException exc) {
					// We don't care.
				}
			}
			if (fileInput != null) {
				try {
					fileInput.close();
				} catch (IOException exc) {
					// We don't care.
				}
			}
			return Status2.NO_CONTENT;
		}

		if (bodyLength > 5000) {
			buffer = new byte[5000];
		} else {
			// The cast stays in int range because bodyLength is at most 5000 here.
			buffer = new byte[(int) bodyLength];
		}
		Status2 status = Status2.OK;
		long total_bytes_read = 0;

		while (true) {
			long bytesLeft = bodyLength - total_bytes_read;
			int maxToRead = buffer.length > bytesLeft ? (int) bytesLeft
					: buffer.length;
			try {
				amount_read = input.read(buffer, 0, maxToRead);
				total_bytes_read += amount_read;
				// A short file makes read return -1, and a spent bodyLength makes maxToRead 0.
				// Both give a zero amount, so the loop always ends by writing the terminating
				// zero-length chunk. Example: bodyLength 12000 gives chunks of 5000, 5000 and
				// 2000, then 0.
				if (amount_read == -1) {
					amount_read = 0;
				}
			} catch (IOException exc) {
				status = Status2.NO_CONTENT;
				break;
			}

			try {
				writeChunk(buffer, amount_read, output, eof);
				if (amount_read <= 0) {
					break;
				}
			} catch (IOException exc) {
				status = Status2.UNEXPECTED_CLOSE;
				break;
			}
		}

		try {
			// Closing the BufferedInputStream also closes fileInput.
			input.close();
		} catch (IOException e) {
			// We don't care.
		}

		return status;
	}

	/** Resets the state from the last connection. */
	private void reset() {
		// statusCodes, requestHeaders and extraHeaders survive reset, so they carry over between
		// calls on the same instance.
		statusCode = -1;
		responseHeaders.clear();
		body = null;
		bytesSent = 0;
		bytesReceived = 0;
		durationMs = 0;
		completed = false;
	}

	/**
	 * Writes a single chunk to a stream.
	 * 
	 * @param chunk
	 *            the chunk to be written.
	 * @param len
	 *            the real amount of data in the chunk.
	 * @param output
	 *            the stream to write to.
	 * @param eof
	 *            is this the last chunk in a file? adds header if yes.
	 * 
	 * @throws IOException
	 *             if the write fails.
	 */
	private static final void writeChunk(byte[] chunk, int len,
			OutputStream output, boolean eof) throws IOException {
		// Example: 5000 bytes go out as "1388\r\n", the data, then "\r\n". The last chunk of a
		// preview that covers the whole file is "0; ieof\r\n\r\n".
		output.write(Integer.toHexString(len).getBytes("UTF-8"));
		if (eof && len == 0) {
			output.write("; ieof".getBytes("UTF-8"));
		}
		output.write("\r\n".getBytes("UTF-8"));
		if (len > 0) {
			output.write(chunk, 0, len);
		}
		output.write("\r\n".getBytes("UTF-8"));
		// Flushing each chunk lets the server see the end of a preview while this client waits for
		// its reply.
		output.flush();
	}

	/**
	 * Checks that a string only contains characters strictly between the low
	 * and high ends and none of the excluded characters.
	 * 
	 * @param token
	 *            the string to be tested, <code>null</code> passes the test.
	 * @param low
	 *            the low/exclusive end of the character set.
	 * @param high
	 *            the high/exclusive end of the character set.
	 * @param exclude
	 *            the list of excluded characters.
	 * @return true if the token only contains allowable characters.
	 */
	static boolean isValidToken(String token, int low, int high, String exclude) {
		// An empty token passes too. Bounds are exclusive, so low 32 and high 127 accept printable
		// ASCII without space.
		if (TextUtils.isEmpty(token)) {
			return true;
		}

		boolean token_is_valid = false;
		char testChar;

		for (int i = 0; i < token.length(); i++) {
			testChar = token.charAt(i);
			if (testChar <= low || testChar >= high
					|| exclude.indexOf(testChar) != -1) {
				return token_is_valid;
			}
		}

		token_is_valid = true;
		return token_is_valid;
	}

	/**
	 * Parses the value of an ICAP header line. A valid header is 'Name: value'.
	 * 
	 * @param value
	 *            the value of this ICAP header line.
	 * 
	 * @return true if more lines of headers are expected.
	 */
	private boolean parseHeaderLine(String value) {
		// The caller passes trimmed lines, so a blank line ends the headers.
		if ("".equals(value)) {
			return false;
		}

		// split drops trailing empty parts, so "Name:" with no value is ignored and a trailing
		// colon in a value is lost. The remaining parts are rejoined, so "X-Url: a:80" keeps
		// "a:80". Lines without a colon are skipped but still return true. A repeated name keeps
		// the last value.
		String[] header_bits = value.split(":");
		int numBits = header_bits.length;
		StringBuilder header_value = null;
		if (numBits > 1) {
			header_value = new StringBuilder();
			header_value.append(header_bits[1]);

			for (int i = 2; i < numBits; i++) {
				header_value.append(":");
				header_value.append(header_bits[i]);
			}

			responseHeaders.put(header_bits[0].trim(), header_value.toString()
					.trim());
		}

		return true;
	}

	/**
	 * Adds the <code>Host</code> and <code>User-Agent</code> headers to the
	 * request headers.
	 */
	private void addDefaultHeaders() {
		// Host is overwritten on each request with the host of the current URI.
		requestHeaders.put("Host", uri.getHost());

		if (!TextUtils.isEmpty(userAgent)) {
			requestHeaders.put("User-Agent", userAgent);
		}
	}

	/**
	 * Appends a map of headers in the format suitable for writing to an ICAP
	 * stream.
	 * 
	 * @param toAppend
	 *            the StringBuilder to which the headers will be appended.
	 * @param headers
	 *            the header names and values.
	 * @return the given StringBuilder.
	 */
	private static StringBuilder appendHeaders(StringBuilder toAppend,
			Map<String, String> headers) {
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				toAppend.append(header.getKey());
				toAppend.append(":");
				toAppend.append(' ');
				toAppend.append(header.getValue());
				toAppend.append("\r\n");
			}
		}

		return toAppend;
	}

	/**
	 * Parses a stream for ICAP response headers. Stores the values in a map.
	 * 
	 * @param input
	 *            the stream to parse for headers.
	 * @return <code>OK</code> if the status line was parsed,
	 *         <code>CANCELLED</code> = cancelled during a read,
	 *         <code>READ_TIMEOUT</code> = socket timed out during read,
	 *         <code>UNEXPECTED_CLOSE</code> = the stream was closed during the
	 *         read, <code>MALFORMED_REPLY</code> = no valid status line.
	 */
	private Status2 readResponseHeaders(BufferedInputStream input) {
		boolean got_status = false;
		boolean in_eoh = false;
		int newval = -1;
		int last_read = -1;
		StringBuilder valueBuilder = new StringBuilder();

		try {
			while (!in_eoh) {
				newval = input.read();
				if (newval >= 0) {
					// A CRLF or LFCR pair counts as one line break, while "\r\r" or "\n\n" counts
					// as two and so ends the headers. Resetting last_read to -1 lets the third
					// character of "\r\n\r" start a new break.
					if (newval == '\n' || newval == '\r') {
						if ((last_read == '\r' || last_read == '\n')
								&& newval != last_read) {
							last_read = -1;
							continue;
						}

						String value = valueBuilder.toString();
						if (!got_status) {
							got_status = true;

							// Every status line is appended to statusCodes, including 100 and the
							// -1 of one that can't be parsed.
							statusCode = parseStatusCode(value.trim());
							statusCodes.add(statusCode);
							if (statusCode != -1) {
								valueBuilder.setLength(0);
								last_read = newval;
								continue;
							} else {
								return Status2.MALFORMED_REPLY;
							}
						} else if (parseHeaderLine(value.trim())) {
							valueBuilder.setLength(0);
							last_read = newval;
							continue;
						}
					} else {
						// Each byte becomes one char, so non-ASCII header bytes are not decoded as
						// UTF-8.
						valueBuilder.append((char) newval);
						last_read = newval;
						continue;
					}
				}

				// Consume one more line break after the headers, if present.
				input.mark(1);
				// After "\r\n\r\n" the loop stops on the third character, so this peek consumes
				// the final LF. That leaves the stream at the first body byte, which is where
				// Encapsulated offsets count from. The peek relies on BufferedInputStream
				// supporting mark.
				int val = input.read();
				input.reset();
				if (val == '\r' || val == '\n') {
					input.read();
				}
				in_eoh = true;
			}
		} catch (SocketTimeoutException exc) {
			return Status2.READ_TIMEOUT;
		} catch (NullPointerException exc) {
			// A NullPointerException is reported as CANCELLED only when cancelled is set;
			// otherwise it falls through to the got_status check. An IOException after a cancel
			// falls through the same way. So a cancelled read may still return OK, and callers map
			// it through the cancelled flag.
			if (cancelled) {
				return Status2.CANCELLED;
			}
		} catch (IOException e) {
			if (!cancelled) {
				return Status2.UNEXPECTED_CLOSE;
			}
		}

		// The reply counts as read once a status line was parsed.
		if (got_status) {
			// Reaching end of stream after the status line also ends here, so a reply cut short
			// inside its headers still counts as OK.
			return Status2.OK;
		} else {
			return Status2.MALFORMED_REPLY;
		}
	}

	/** Tries to close the socket. */
	private void closeSocket() {
		synchronized (this) {
			if (socket != null) {
				try {
					// If close throws, socket stays set.
					socket.close();
					socket = null;
				} catch (IOException exc) {
					// We don't care.
				}
			}
		}
	}

	/**
	 * Performs an OPTIONS request. If a response was received the response
	 * headers are collected and can be accessed through the
	 * {@link #responseHeaders} attribute.
	 * <p>
	 * This method is expected to run in a separate thread.
	 * 
	 * @param uri_to_connect
	 *            the URI of the ICAP service.
	 * @return the status of the request.
	 */
	public final Status2 options(URI uri_to_connect) {
		// cancelled is cleared first so a cancel from the previous request does not stop this one.
		cancelled = false;
		reset();

		OutputStream output = null;
		CountingOutputStream write_output = null;
		CountingInputStream read_input = null;
		BufferedInputStream socket_input = null;

		Status2 status = connect(uri_to_connect);
		if (status == Status2.OK) {
			// Open socket streams.
			try {
				write_output = new CountingOutputStream(socket.getOutputStream());
				output = write_output;
				read_input = new CountingInputStream(socket.getInputStream());
				socket_input = new BufferedInputStream(read_input);
			} catch (IOException e) {
				status = Status2.UNEXPECTED_CLOSE;
			} catch (NullPointerException exc) {
				// cancel() can null the socket between connect and here, which surfaces as a
				// NullPointerException.
				status = Status2.UNEXPECTED_CLOSE;
			}
		}

		// Write headers.
		if (status == Status2.OK) {
			addDefaultHeaders();
			// OPTIONS carries no encapsulated body.
			requestHeaders.put("Encapsulated", "null-body=0");

			status = writeRequestHeaders(output, RequestMethod.ICAP_REQUEST_OPTIONS);
		}

		if (status == Status2.OK) {
			status = readResponseHeaders(socket_input);
		}

		if (status == Status2.OK) {
			// The body offset is stored in the Encapsulated header
			String encap_header = responseHeaders.get("Encapsulated");
			// The value is split on ',' and names are not trimmed, so "opt-body=120" is found only
			// as the first entry or after a comma with no space. 120 bytes are then skipped before
			// the chunked body. Without an opt-body offset the request ends as OK with body null.
			if (encap_header != null) {
				String[] header_bits = encap_header.split(",");
				int eequiv = -1;
				for (String header_bit : header_bits) {
					eequiv = header_bit.indexOf('=');
					if (eequiv > 0 && eequiv < header_bit.length()) {
						String name = header_bit.substring(0, eequiv);
						String value = header_bit.substring(eequiv + 1,
								header_bit.length());

						if (name.equals("opt-body")) {
							int header_gap;

							try {
								header_gap = Integer.parseInt(value);
							} catch (NumberFormatException nvxc) {
								header_gap = -1;
							}

							if (header_gap >= 0) {
								status = readBody(socket_input, header_gap);
								break;
							}
						}
					}
				}
			}
		}

		closeSocket();

		if (write_output != null) {
			try {
				bytesSent = write_output.bytesWritten;
				write_output.close();
			} catch (IOException e) {
				// We don't care.
			}
		}

		if (read_input != null) {
			try {
				bytesReceived = read_input.bytesRead;
				read_input.close();
			} catch (IOException e) {
				// We don't care.
			}
		}

		if (socket_input != null) {
			try {
				socket_input.close();
			} catch (IOException e) {
				// We don't care.
			}
		}

		pendingHeaders.clear();
		// A cancel at any point overrides whatever status the request reached.
		return cancelled ? Status2.CANCELLED : status;
	}

	/**
	 * Cancels the currently ongoing transfer, if any. This method can be safely
	 * called even if there's no ongoing request, and can be called more than
	 * once.
	 */
	public final void cancel() {
		synchronized (this) {
			cancelled = true;
			closeSocket();
		}
	}

	/**
	 * Connects to an ICAP server if there is no connected socket yet. This
	 * method is thread-safe.
	 * 
	 * @return <code>OK</code> if a new connection was opened,
	 *         <code>CANCELLED</code> if the request was cancelled,
	 *         <code>SERVER_NOT_TRUSTED</code> if the TLS checks failed,
	 *         <code>CANT_CONNECT</code> otherwise, also when a socket is
	 *         already connected.
	 * @throws IllegalArgumentException
	 *             if the URI does not use the icap scheme or has no host.
	 */
	private Status2 connect(URI uri_to_connect) {
		this.uri = uri_to_connect;

		String scheme = uri.getScheme();
		// The scheme must be exactly "icap" even with TLS; only secure selects TLS.
		if (!"icap".equals(scheme)) {
			throw new IllegalArgumentException("Wrong scheme in URI.");
		}
		if (uri.getHost() == null) {
			throw new IllegalArgumentException("No host in URI.");
		}
		Status2 status = Status2.CANT_CONNECT;

		synchronized (this) {
			// Checking under the lock cancel() takes means a cancel either stops this connect or
			// runs after socket is assigned and closes it.
			if (cancelled) {
				return Status2.CANCELLED;
			}

			// When a connected socket is already held, no new one is opened and status stays
			// CANT_CONNECT.
			if (socket == null || !socket.isConnected()) {
				try {
					int port = uri.getPort();
					if (port == -1) {
						// 1344 is the ICAP default port, used when the URI gives none.
						port = 1344;
					}

					if (secure) {
						SSLContext sc = SSLContext.getDefault();
						SSLSocketFactory ssf = sc.getSocketFactory();
						// The handshake is started explicitly so TLS failures surface here as
						// SSLHandshakeException. SSLSocket does not check the host name itself, so
						// the URI host is checked against the session below. A mismatch is thrown
						// as SSLHandshakeException so it maps to SERVER_NOT_TRUSTED too.
						SSLSocket s = (SSLSocket) ssf.createSocket();
						s.connect(
								new InetSocketAddress(
										InetAddress.getByName(uri.getHost()), port),
								5000);
						// Tries to confirm that the handshake was successfull (ie
						// SSL is working).
						s.setSoTimeout(60000);
						s.startHandshake();

						// Checks that the hostname is correct.
						SSLSession session = s.getSession();
						String hostname = uri.getHost();
						HostnameVerifier hv = HttpsURLConnection
								.getDefaultHostnameVerifier();
						if (!hv.verify(hostname, session)) {
							throw new SSLHandshakeException("hostname verification failed");
						}

						socket = s;
					} else {
						Socket plainSocket = new Socket();
						plainSocket.connect(
								new InetSocketAddress(
										InetAddress.getByName(uri.getHost()), port),
								5000);
						socket = plainSocket;
					}

					// Reads block at most 60 s before SocketTimeoutException, which becomes
					// READ_TIMEOUT. Connecting is limited to 5 s.
					socket.setSoTimeout(60000);
					status = Status2.OK;
				} catch (SSLHandshakeException exc) {
					exc.printStackTrace();
					status = Status2.SERVER_NOT_TRUSTED;
				} catch (NoSuchAlgorithmException | IOException exc) {
					// The status stays CANT_CONNECT.
				}
			}
		}

		return status;
	}

	/**
	 * Performs an RESPMOD request. If a response was received the response
	 * headers are collected and can be accessed through the
	 * {@link #responseHeaders} attribute.
	 * 
	 * @param uri
	 *            the URI of the ICAP service.
	 * @param inputFile
	 *            a File object pointing to the location of the file to be
	 *            scanned.
	 * @return <code>OK</code> on a successful scan, <code>CANT_CONNECT</code>
	 *         if the socket can't be opened, <code>CANCELLED</code> if the scan
	 *         was cancelled during transmission, <code>NO_CONTENT</code> when
	 *         the file could not be read, <code>UNEXPECTED_100</code> when the
	 *         server asks to continue although the whole file was sent as
	 *         preview, <code>MALFORMED_REPLY</code> if the ICAP server didn't
	 *         return proper ICAP headers, <code>READ_TIMEOUT</code> if the
	 *         server stopped responding during the call,
	 *         <code>UNEXPECTED_CLOSE</code> if the server closed the
	 *         connection.
	 */
	public final Status2 respmod(URI uri, File inputFile) {
		cancelled = false;
		// previewLength is read once here. A negative value sends no Preview header.
		long bytesToRead = previewLength;
		long bytes_written = 0;

		Status2 status;

		inputFile.getAbsolutePath();
		reset();

		// The file is checked before connecting, so no socket is opened for a missing or
		// unreadable file.
		if (!inputFile.exists() || !inputFile.isFile() || !inputFile.canRead()) {
			inputFile.getAbsolutePath();
			return Status2.NO_CONTENT;
		}

		status = connect(uri);

		OutputStream output = null;
		CountingOutputStream write_output = null;
		CountingInputStream read_input = null;
		BufferedInputStream socket_input = null;

		if (status == Status2.OK) {
			// Open socket streams.
			try {
				write_output = new CountingOutputStream(
						socket.getOutputStream());
				output = write_output;
				read_input = new CountingInputStream(socket.getInputStream());
				socket_input = new BufferedInputStream(read_input);
			} catch (IOException e) {
				status = Status2.UNEXPECTED_CLOSE;
			} catch (NullPointerException exc) {
				status = Status2.UNEXPECTED_CLOSE;
			}
		}

		// The duration starts after connecting, so connection setup is not counted.
		long startTime = System.currentTimeMillis();

		// Write headers.
		if (status == Status2.OK) {
			addDefaultHeaders();
			if (allow204) {
				requestHeaders.put("Allow", "204, 399");
			} else {
				requestHeaders.put("Allow", "204");
			}
			requestHeaders.put("Encapsulated", "res-body=0");

			if (bytesToRead >= 0) {
				requestHeaders.put("Preview",
						Integer.toString((int) bytesToRead));
			} else {
				requestHeaders.remove("Preview");
			}

			status = writeRequestHeaders(output, RequestMethod.ICAP_REQUEST_RESPMOD);
		}

		long totalLen = inputFile.length();
		boolean eof = false;

		// If we send the preview...
		if (status == Status2.OK && bytesToRead >= 0) {
			// If the whole file fits in the preview, it is marked with ieof and the server should
			// not ask for more. Example: previewLength 1024 with an 800-byte file sends 800 bytes
			// and "0; ieof". With a 3000-byte file it sends 1024 bytes and "0", then, after a 100,
			// the remaining 1976 bytes, skipping the first 1024.
			if (totalLen <= bytesToRead) {
				eof = true;
			}
			// Write preview if one is requested.
			status = writeFileBody(output, inputFile, bytesToRead, 0, eof);
			if (status == Status2.OK) {
				// Get the response from the server.
				status = readResponseHeaders(socket_input);
				if (status == Status2.OK) {
					// Any reply to the preview other than 100, such as 204, finishes the request
					// here without sending the rest.
					if (statusCode != 100) {
						closeSocket();
						if (write_output != null) {
							try {
								bytesSent = write_output.bytesWritten;
								write_output.close();
							} catch (IOException e) {
							}
						}

						if (read_input != null) {
							try {
								bytesReceived = read_input.bytesRead;
								read_input.close();
							} catch (IOException e) {
							}
						}

						if (socket_input != null) {
							try {
								socket_input.close();
							} catch (IOException e) {
							}
						}

						this.completed = true;
						this.durationMs = Math.max(0,
								System.currentTimeMillis() - startTime);
						return cancelled ? Status2.CANCELLED : status;
					} else if (eof) {
						status = Status2.UNEXPECTED_100;
					}
				}
			}
		} else {
			// Without a preview the whole file is sent from offset 0 as one body.
			bytesToRead = 0;
		}

		// Write the remaining data after the preview.
		if (status == Status2.OK) {
			bytes_written = bytesToRead;
			bytesToRead = totalLen - bytesToRead;
			status = writeFileBody(output, inputFile, bytesToRead,
					bytes_written, false);
		}
		if (status == Status2.OK) {
			// responseHeaders are not cleared after a 100 reply, so the final map merges both
			// replies. Only headers are read, so body stays null after a RESPMOD.
			status = readResponseHeaders(socket_input);
		}

		durationMs = Math.max(0, System.currentTimeMillis() - startTime);
		closeSocket();
		if (write_output != null) {
			try {
				bytesSent = write_output.bytesWritten;
				write_output.close();
			} catch (IOException e) {
				// We don't care.
			}
		}

		if (read_input != null) {
			try {
				bytesReceived = read_input.bytesRead;
				read_input.close();
			} catch (IOException e) {
				// We don't care.
			}
		}

		if (socket_input != null) {
			try {
				socket_input.close();
			} catch (IOException e) {
				// We don't care.
			}
		}

		pendingHeaders.clear();
		return cancelled ? Status2.CANCELLED : status;
	}

	/**
	 * Writes request headers to a socket. Clears pendingHeaders once they have
	 * been added to the request.
	 * 
	 * @param output
	 *            the socket to write to.
	 * @param method
	 *            the ICAP request method.
	 * @return the success value resulting from socket writing.
	 */
	private Status2 writeRequestHeaders(OutputStream output,
			RequestMethod method) {
		StringBuilder headerBuffer = new StringBuilder();

		switch (method) {
		case ICAP_REQUEST_OPTIONS:
			headerBuffer.append("OPTIONS");
			break;
		case ICAP_REQUEST_RESPMOD:
			headerBuffer.append("RESPMOD");
			break;
		}

		headerBuffer.append(" icap:");

		headerBuffer.append(uri.getSchemeSpecificPart());
		headerBuffer.append(" ").append("ICAP/1.0").append("\r\n");

		// The maps are written in this order with no merging, so a name present in two of them is
		// sent twice. pendingHeaders apply to one request only.
		appendHeaders(headerBuffer, requestHeaders);
		appendHeaders(headerBuffer, extraHeaders);
		appendHeaders(headerBuffer, pendingHeaders);
		pendingHeaders.clear();
		headerBuffer.append("\r\n");

		String headers = headerBuffer.toString();
		Status2 status = Status2.OK;

		try {
			output.write(headers.getBytes("UTF-8"));
			output.flush();
		} catch (IOException e) {
			status = Status2.UNEXPECTED_CLOSE;
		}

		return status;
	}
}
