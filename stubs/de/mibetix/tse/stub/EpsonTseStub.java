/*
 * Stand-in, not part of the product: an Epson TSE reached over TCP, for machines without the
 * device. It speaks the frames that EpsonSocketTseConnection2 speaks, answers the functions that
 * connection sends, starts uninitialized like a new device and keeps its state in memory.
 * Start: java ... de.mibetix.tse.stub.EpsonTseStub PORT (see the README).
 */
package de.mibetix.tse.stub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.function.Predicate;

public class EpsonTseStub implements Runnable {

	private static final String OK = "EXECUTION_OK";
	private static final String NOT_AUTHORIZED = "TSE1_ERROR_NOT_AUTHORIZED";
	private static final int MAX_FRAME = 0xFFFF;
	private static final int EXPORT_CHUNK = 8192;

	private final ServerSocket server;
	/**
	 * With no folder, the key, signature counter and transaction numbers start fresh on every run,
	 * whereas a real TSE keeps them across power cycles.
	 */
	private final SignedLog log = new SignedLog(null);
	private final Gson gson = new Gson();
	private final SecureRandom random = new SecureRandom();
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.GERMAN);

	private boolean initialized;
	private boolean selfTestPassed;
	private boolean validTime;
	private String adminPin;
	private String timeAdminPin;
	private boolean adminLoggedIn;
	private final TreeSet<String> timeAdmins = new TreeSet<>();
	private final TreeSet<String> clients = new TreeSet<>();
	private final Map<String, String> challenges = new HashMap<>();
	private final Map<Long, String> openTransactions = new HashMap<>();
	private final Map<String, SignedLog.Entry> lastTransactions = new HashMap<>();
	private byte[] export;
	private int exportPos;

	public EpsonTseStub(int port) throws IOException {
		// Binding to the loopback address accepts connections from this machine only, while the
		// real Epson device is reached over the network.
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public static void main(String[] args) throws IOException {
		EpsonTseStub stub = new EpsonTseStub(Integer.parseInt(args[0]));
		System.out.println("Epson TSE stand-in on 127.0.0.1:" + stub.getPort());
		stub.run();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	/** Accepts connections until closed; each is served on its own thread. */
	@Override
	public void run() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				new Thread(() -> serve(socket)).start();
			} catch (IOException e) {
				// geschlossen
			}
		}
	}

	/**
	 * Access on and off (12 bytes starting 0x10) are answered 55 92 48 0; a request (28 40 80, length
	 * low and high, 73 0 0 0, JSON) gets its answer; the acknowledging byte 6 is dropped.
	 */
	private void serve(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			int b;
			while ((b = in.read()) != -1) {
				if (b == 0x10) {
					in.readFully(new byte[11]);
					out.write(new byte[] { 55, 92, 48, 0 });
				} else if (b == 28) {
					byte[] head = new byte[4];
					in.readFully(head);
					byte[] body = new byte[(head[2] & 0xFF) | ((head[3] & 0xFF) << 8)];
					in.readFully(body);
					String json = new String(body, 4, body.length - 4, StandardCharsets.UTF_8);
					answer(in, out, call(json).getBytes(StandardCharsets.UTF_8));
				}
			}
		} catch (IOException e) {
			// Verbindung beendet
		}
	}

	/** Sends the answer in frames of at most 0xFFFF bytes, each acknowledged by the client. */
	private void answer(DataInputStream in, OutputStream out, byte[] payload) throws IOException {
		int pos = 0;
		do {
			int len = Math.min(MAX_FRAME, payload.length - pos);
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			frame.write(new byte[] { 83, 39, 0, 0, (byte) len, (byte) (len >> 8) });
			frame.write(payload, pos, len);
			out.write(frame.toByteArray());
			out.flush();
			pos += len;
			in.read();
		} while (pos < payload.length);
	}

	private synchronized String call(String json) {
		JsonObject request = JsonParser.parseString(json).getAsJsonObject();
		String function = request.get("function").getAsString();
		JsonObject input = request.has("input") ? request.getAsJsonObject("input") : new JsonObject();
		JsonObject output = new JsonObject();
		String result;
		try {
			result = execute(function, input, output);
		} catch (Exception e) {
			result = "TSE1_ERROR_INVALID_PARAMETER";
		}
		JsonObject response = new JsonObject();
		response.addProperty("result", result);
		response.addProperty("function", function);
		response.add("output", output);
		return gson.toJson(response);
	}

	private String execute(String function, JsonObject in, JsonObject out) throws Exception {
		switch (function) {
		case "GetStorageInfo":
			JsonObject info = new JsonObject();
			info.addProperty("tseInitializationState", initialized ? "INITIALIZED" : "UNINITIALIZED");
			info.addProperty("hasPassedSelfTest", String.valueOf(selfTestPassed));
			info.addProperty("hasValidTime", String.valueOf(validTime));
			info.addProperty("certificateExpirationDate", dateFormat.format(log.getCertificateExpirationDate()));
			info.addProperty("remainingSignatures", log.getRemainingSignatures());
			info.addProperty("tseCapacity", SignedLog.CAPACITY);
			info.addProperty("serialNumber", Base64.getEncoder().encodeToString(log.getSerialNumber()));
			info.addProperty("signatureAlgorithm", log.getSignatureAlgorithm());
			info.addProperty("tsePublicKey", Base64.getEncoder().encodeToString(log.getPublicKey()));
			out.add("tseInformation", info);
			return OK;
		case "SetUp":
			if (initialized) {
				return "TSE1_ERROR_TSE_ALREADY_SET_UP";
			}
			adminPin = in.get("adminPin").getAsString();
			timeAdminPin = in.get("timeAdminPin").getAsString();
			initialized = true;
			return OK;
		case "RunTSESelfTest":
			// The self-test here always passes and checks nothing, whereas a real TSE runs actual
			// device checks and can report a failure.
			selfTestPassed = true;
			return OK;
		case "GetChallenge":
			String challenge = Base64.getEncoder().encodeToString(random.generateSeed(24));
			challenges.put(in.get("userId").getAsString(), challenge);
			out.addProperty("challenge", challenge);
			return OK;
		case "AuthenticateUserForAdmin":
			if (!answersChallenge(in, "userId") || !in.get("pin").getAsString().equals(adminPin)) {
				return "TSE1_ERROR_AUTHENTICATION_FAILED";
			}
			adminLoggedIn = true;
			return OK;
		case "AuthenticateUserForTimeAdmin":
			String timeAdmin = in.get("clientId").getAsString();
			if (!answersChallenge(in, "clientId") || !in.get("pin").getAsString().equals(timeAdminPin)) {
				return "TSE1_ERROR_AUTHENTICATION_FAILED";
			}
			if (!clients.contains(timeAdmin)) {
				return "TSE1_ERROR_CLIENT_NOT_REGISTERED";
			}
			timeAdmins.add(timeAdmin);
			return OK;
		case "AuthenticateHost":
			return answersChallenge(in, "userId") ? OK : "TSE1_ERROR_AUTHENTICATION_FAILED";
		case "LogOutForAdmin":
			adminLoggedIn = false;
			return OK;
		case "LogOutForTimeAdmin":
			timeAdmins.remove(in.get("clientId").getAsString());
			return OK;
		case "DeauthenticateHost":
			return OK;
		case "GetRegisteredClientList":
			out.add("registeredClientIdList", gson.toJsonTree(clients));
			return OK;
		case "RegisterClient":
			if (!adminLoggedIn) {
				return NOT_AUTHORIZED;
			}
			clients.add(in.get("clientId").getAsString());
			return OK;
		case "UpdateTime":
			if (!timeAdmins.contains(in.get("userId").getAsString())) {
				return NOT_AUTHORIZED;
			}
			log.setTime(dateFormat.parse(in.get("newDateTime").getAsString()).getTime() / 1000L);
			validTime = true;
			return OK;
		case "StartTransaction":
			return startTransaction(in, out);
		case "FinishTransaction":
			return finishTransaction(in, out);
		case "GetLastTransactionResponse":
			SignedLog.Entry last = lastTransactions.get(in.get("clientId").getAsString());
			if (last == null) {
				return "TSE1_ERROR_NO_DATA_AVAILABLE";
			}
			out.addProperty("transactionNumber", last.transactionNumber);
			out.addProperty("logTime", dateFormat.format(new Date(last.time * 1000L)));
			out.addProperty("signatureCounter", String.valueOf(last.signatureCounter));
			return OK;
		case "ArchiveExport":
			return startExport(e -> true, out);
		case "ExportFilteredByTransactionNumberInterval":
			String clientId = in.get("clientId").getAsString();
			long start = in.get("startTransactionNumber").getAsLong();
			long end = in.get("endTransactionNumber").getAsLong();
			return startExport(e -> e.clientId.equals(clientId) && e.transactionNumber >= start
					&& e.transactionNumber <= end, out);
		case "GetExportData":
			if (export == null) {
				return "TSE1_ERROR_NO_EXPORT";
			}
			int len = Math.min(EXPORT_CHUNK, export.length - exportPos);
			out.addProperty("exportData", Base64.getEncoder().encodeToString(
					Arrays.copyOfRange(export, exportPos, exportPos + len)));
			exportPos += len;
			out.addProperty("exportStatus", exportPos < export.length ? "EXPORT_INCOMPLETE" : "EXPORT_COMPLETE");
			return OK;
		case "FinalizeExport":
			export = null;
			return OK;
		default:
			return "OTHER_ERROR_UNKNOWN_FUNCTION";
		}
	}

	/** The hash must be Base64 of SHA-256 over the user's last challenge and "EPSONKEY". */
	private boolean answersChallenge(JsonObject in, String userKey) throws Exception {
		String challenge = challenges.remove(in.get(userKey).getAsString());
		if (challenge == null) {
			return false;
		}
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(challenge.getBytes(StandardCharsets.UTF_8));
		md.update("EPSONKEY".getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(md.digest()).equals(in.get("hash").getAsString());
	}

	private String startTransaction(JsonObject in, JsonObject out) throws IOException {
		String clientId = in.get("clientId").getAsString();
		if (!selfTestPassed || !validTime) {
			return "TSE1_ERROR_TSE_NOT_READY";
		}
		if (!timeAdmins.contains(clientId)) {
			return NOT_AUTHORIZED;
		}
		long no = log.nextTransactionNumber();
		SignedLog.Entry e = log.sign("Start", no, clientId, in.get("processType").getAsString(),
				Base64.getDecoder().decode(in.get("processData").getAsString()));
		openTransactions.put(no, clientId);
		out.addProperty("transactionNumber", no);
		out.addProperty("logTime", dateFormat.format(new Date(e.time * 1000L)));
		out.addProperty("serialNo", Base64.getEncoder().encodeToString(log.getSerialNumber()));
		out.addProperty("signatureCtr", e.signatureCounter);
		out.addProperty("signature", Base64.getEncoder().encodeToString(e.signature));
		return OK;
	}

	private String finishTransaction(JsonObject in, JsonObject out) throws IOException {
		String clientId = in.get("clientId").getAsString();
		long no = in.get("transactionNumber").getAsLong();
		if (!clientId.equals(openTransactions.get(no))) {
			return "TSE1_ERROR_TRANSACTION_NOT_STARTED";
		}
		SignedLog.Entry e = log.sign("Finish", no, clientId, in.get("processType").getAsString(),
				Base64.getDecoder().decode(in.get("processData").getAsString()));
		openTransactions.remove(no);
		lastTransactions.put(clientId, e);
		out.addProperty("logTime", dateFormat.format(new Date(e.time * 1000L)));
		out.addProperty("signatureCounter", e.signatureCounter);
		out.addProperty("signature", Base64.getEncoder().encodeToString(e.signature));
		return OK;
	}

	private String startExport(Predicate<SignedLog.Entry> filter, JsonObject out) throws IOException {
		if (!adminLoggedIn) {
			return NOT_AUTHORIZED;
		}
		ByteArrayOutputStream tar = new ByteArrayOutputStream();
		log.writeTar(tar, filter);
		export = tar.toByteArray();
		exportPos = 0;
		out.addProperty("tarSize", String.valueOf(export.length));
		return OK;
	}

}
