package app.transfer;

import I1.p_2;
import I1.q_2;
import I1.t_2;
import I1.v_2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.res.FontResourcesParserCompat;
import androidx.core.graphics.TypefaceCompatUtil;
import androidx.core.provider.FontsContractCompat;
import androidx.emoji2.text.MetadataRepo;

import actions.IndexedAction;
import app.compat.LibraryMembers;
import app.ui.LayerComparator;
import callbacks.FlushCallback;
import codec.Base64Codec;

import migration.AuthToken;
import migration.FileEntry;
import migration.Manifest;
import migration.MigrationCrypto;

import w0.a_2;

import org.bouncycastle.math.raw.Bits;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

public abstract class TransferCodec 
{
	public static final String QR_PREFIX = "mmcam-transfer-v1:";
	public static final int MAX_METADATA_BYTES = 128 * 1024 * 1024;
	public static final int MAX_FILE_COUNT = 200_000;
	public static final int MAX_CHUNK_BYTES = 8 * 1024 * 1024;
	public static final int MAX_PATH_LENGTH = 1024;
	public static final int MAX_MESSAGE_LENGTH = 4096;
	public static final String KIND_PHOTO = "photo";
	public static final String KIND_VIDEO = "video";
	public static final String KIND_LIVE_PHOTO = "live_photo";
	public static final String KIND_NEGATIVE = "negative";
	public static final String KIND_RECIPE = "recipe";
	public static final String KIND_FILM_ROLL = "film_roll";
	public static final String KIND_PREFERENCES = "preferences";
	public static final String SOURCE_APPLE = "ios";
	public static final String SOURCE_ANDROID = "android";
	public static final String SOURCE_HARMONY = "harmony_os";
	private static final String LABEL_SHA256 = "SHA-256";
	
	public TransferCodec()
	{
		new ConcurrentHashMap<>();
	}
	
	public TransferCodec(int i) {}
	
	// The Alipay SDK's TID subscription sync: the served SDK holds it (com.alipay.sdk.m.m.a$c, private there), so these hand on to it.
	public static synchronized void syncSubscriptionState(
			Context context, com.alipay.sdk.m.m.b resolver, String subscriptionId, String subscriptionService)
	{
		if(context == null || resolver == null || subscriptionId == null)
			return;
		LibraryMembers.call(null, LibraryMembers.type("com.alipay.sdk.m.m.a$c"), "a",
				new Class<?>[] {Context.class, com.alipay.sdk.m.m.b.class, String.class, String.class},
				context, resolver, subscriptionId, subscriptionService);
	}
		
	public static boolean checkSubscriptionStatus(
			Context context, String subscriptionId)
	{
		return (Boolean) LibraryMembers.call(null, LibraryMembers.type("com.alipay.sdk.m.m.a$c"), "a",
				new Class<?>[] {Context.class, String.class}, context, subscriptionId);
	}

	public static int getIntField(q_2 value, String field) throws IOException {
		long result = getLongField(value, field);
		if (result < Integer.MIN_VALUE || result > Integer.MAX_VALUE) {
			throw newInvalidFormatException(field);
		}
		return (int)result;
	}
	
	public static byte[] buildCipherIv(Cipher c, String seed)
	{
		SecureRandom r = new SecureRandom();
		int size = c.getBlockSize();
		byte[] iv = new byte[2*size];
		if(TextUtils.isEmpty(seed))
			seed = String.valueOf(r.nextDouble());
		byte[] bytes = new byte[size];
		r.nextBytes(bytes);
		for(int ii = 1; ii < iv.length; ii++) {
			iv[ii] = (byte)(seed.codePointAt(ii%seed.length())&0x7F);
			if(ii >= size)
				iv[ii] = (byte)(iv[ii]^bytes[ii-size]);
		}
		System.arraycopy(iv, size, bytes, 0, size);
		return bytes;
	}
		
	public static AuthToken parseSessionQr(String value) throws IOException 
	{
		checkPrefix: {
			if (value.startsWith(QR_PREFIX)) 
				break checkPrefix;
			throw newInvalidFormatException("session QR prefix");
		}
		byte[] bytes;
		try {
			bytes = Base64Codec.decode(value.substring(QR_PREFIX.length()));
		}
		catch (RuntimeException cause) {
			throw newInvalidFormatException("session QR base64", cause);
		}
		var oneTimeKey = bytes;
		t_2 root = parseJsonObject("session descriptor", bytes);
		var oneTimeKeyBase64 = getStringField(root, "oneTimeKey");
		try {
			oneTimeKey = Base64Codec.decode(oneTimeKeyBase64);
		}
		catch (RuntimeException cause) {
			throw newInvalidFormatException("session one-time key", cause);
		}
		try {
			AuthToken session = new AuthToken(
					parseUuid(getStringField(root, "id"), "id"), 
					getIntField(root.q("schemaVersion"), "schemaVersion"), 
					getStringField(root, "host"), 
					getIntField(root.q("port"), "port"), 
					getStringField(root, "tlsIdentitySHA256"), 
					oneTimeKey, 
					parseUuid(getStringField(root, "archiveIdentifier"), "archiveIdentifier"), 
					getStringField(root, "expiresAt"));
			validateSessionDescriptor(session, true);
			return session;
		}
		finally {
			Arrays.fill(oneTimeKey, (byte)0);
		}
	}

	public static void validateSessionDescriptor(
			AuthToken session, boolean rejectExpired) throws IOException 
	{
		byte[] oneTimeKey = session.secret.clone();
		var fingerprint = session.owner;
		var sessionIdentifier = session.id;
		var archiveIdentifier = session.sessionId;
		try {
			if (sessionIdentifier == null || archiveIdentifier == null || session.version != 1) {
				throw newInvalidFormatException("session descriptor");
			}
			var host = session.label;
			if (host == null) {
				throw newInvalidFormatException("session descriptor");
			}
			var components = host.split("\\.", -1);
			if (components.length != 4) {
				throw newInvalidFormatException("session descriptor");
			}
			var octets = new int[4];
			for (var index = 0; index < octets.length; ++index) {
				if (components[index].isEmpty() || components[index].length() > 3) {
					throw newInvalidFormatException("session descriptor");
				}
				try {
					octets[index] = Integer.parseInt(components[index]);
				}
				catch (NumberFormatException cause) {
					throw newInvalidFormatException("session descriptor");
				}
				if (octets[index] < 0 || octets[index] > 255) {
					throw newInvalidFormatException("session descriptor");
				}
			}
			boolean privateLanAddress = octets[0] == 10
					|| (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31)
					|| (octets[0] == 192 && octets[1] == 168);
			if (!privateLanAddress) {
				throw newInvalidFormatException("session descriptor");
			}
			if (session.flags < 1 || session.flags > 65535 
					|| !isSha256Hex(fingerprint) 
					|| oneTimeKey.length != 32
					|| session.expiresAt <= 0
					|| (rejectExpired && session.isExpired())) {
				throw newInvalidFormatException("session descriptor");
			}
			var derived = MigrationCrypto.tlsIdentityFingerprint(sessionIdentifier, archiveIdentifier);
			if (!MessageDigest.isEqual(
					derived.getBytes(StandardCharsets.US_ASCII), 
					fingerprint.getBytes(StandardCharsets.US_ASCII))) {
				throw newInvalidFormatException("session TLS identity");
			}
		}
		finally {
			Arrays.fill(oneTimeKey, (byte)0);
		}
	}

	public static Manifest parseManifest(byte[] bytes) throws IOException {
		var root = parseJsonObject("manifest", bytes);
		var filesElement = root.q("files");
		if (filesElement == null || !(filesElement instanceof p_2)) {
			throw newInvalidFormatException("files");
		}
		var filesArray = filesElement.g();
		var files = new ArrayList<FileEntry>(filesArray.a.size());
		for (var item: filesArray.a) {
			var fileElement = (q_2) item;
			if (fileElement == null || !(fileElement instanceof t_2)) {
				throw newInvalidFormatException("manifest file");
			}
			var object = fileElement.h();
			var chunksElement = object.q("chunkSHA256");
			if (chunksElement == null || !(chunksElement instanceof p_2)) {
				throw newInvalidFormatException("chunkSHA256");
			}
			var chunksArray = chunksElement.g();
			var chunks = new ArrayList<String>(chunksArray.a.size());
			for (var chunkItem: chunksArray.a) {
				var checksum = (q_2) chunkItem;
				if (checksum == null || !(checksum instanceof v_2)
						|| !(checksum.i().a instanceof String)) {
					throw newInvalidFormatException("chunk SHA-256");
				}
				chunks.add(checksum.k());
			}
			files.add(new FileEntry(
					parseUuid(getStringField(object, "id"), "id"), 
					getStringField(object, "relativePath"), 
					getStringField(object, "kind"), 
					getLongField(object.q("byteCount"), "byteCount"), 
					getStringField(object, "sha256"), 
					getIntField(object.q("chunkByteCount"), "chunkByteCount"), 
					chunks));
		}
		var manifest = new Manifest(
				parseUuid(getStringField(root, "id"), "id"), 
				getIntField(root.q("schemaVersion"), "schemaVersion"), 
				getIntField(root.q("minimumReaderSchemaVersion"), 
						"minimumReaderSchemaVersion"), 
				getStringField(root, "createdAt"), 
				getStringField(root, "sourcePlatform"), 
				getStringField(root, "sourceAppVersion"), 
				parseUuid(getStringField(root, "sourceLibraryIdentifier"), 
						"sourceLibraryIdentifier"), 
				getStringField(root, "libraryPayloadRelativePath"), 
				files, 
				getLongField(root.q("totalByteCount"), "totalByteCount"));
		validateManifest(manifest);
		return manifest;
	}

	public static void validateManifest(Manifest manifest) throws IOException 
	{
		if (manifest == null || manifest.id == null || manifest.parentId == null 
				|| manifest.version != 1
				|| manifest.chunkCount < 1 
				|| manifest.chunkCount > 1
				|| parseIso8601Timestamp(manifest.label) <= 0
				|| !SOURCE_APPLE.equals(manifest.source)
				&& !SOURCE_ANDROID.equals(manifest.source)
				&& !SOURCE_HARMONY.equals(manifest.source)
				|| manifest.target == null || manifest.target.isEmpty() 
				|| manifest.target.length() > 128
				|| !isSafeRelativePath(manifest.hash) 
				|| manifest.files.isEmpty() 
				|| manifest.files.size() > MAX_FILE_COUNT 
				|| manifest.createdAt <= 0) {
			throw newInvalidFormatException("manifest header");
		}
		var identifiers = new HashSet<UUID>();
		var paths = new HashSet<String>();
		var total = 0L;
		for (var entry: manifest.files) {
			if (entry == null || entry.id == null
					|| !identifiers.add(entry.id)
					|| !isSafeRelativePath(entry.name)
					|| !paths.add(entry.name)
					|| !KIND_PHOTO.equals(entry.path)
					&& !KIND_VIDEO.equals(entry.path)
					&& !KIND_LIVE_PHOTO.equals(entry.path)
					&& !KIND_NEGATIVE.equals(entry.path)
					&& !KIND_RECIPE.equals(entry.path)
					&& !KIND_FILM_ROLL.equals(entry.path)
					&& !KIND_PREFERENCES.equals(entry.path)
					|| entry.size <= 0
					|| entry.type != MAX_CHUNK_BYTES
					|| !isSha256Hex(entry.checksum)) {
				throw newInvalidFormatException("manifest file descriptor");
			}
			var expectedChunks = (entry.size - 1) / entry.type + 1;
			if (expectedChunks > Integer.MAX_VALUE 
					|| entry.chunks.size() != expectedChunks) {
				throw newInvalidFormatException("manifest chunk count");
			}
			for (var chunkSHA256: entry.chunks) {
				if (!isSha256Hex(chunkSHA256)) {
					throw newInvalidFormatException("manifest chunk SHA-256");
				}
			}
			try {
				total = Math.addExact(total, entry.size);
			}
			catch (ArithmeticException cause) {
				throw newInvalidFormatException("manifest total", cause);
			}
		}
		if (total != manifest.createdAt || !paths.contains(manifest.hash)) {
			throw newInvalidFormatException("manifest total");
		}
	}

	public static byte[] encodeManifest(Manifest manifest) throws IOException {
		validateManifest(manifest);
		var root = new t_2();
		root.o("id", formatUuid(manifest.id));
		root.n("schemaVersion", manifest.version);
		root.n("minimumReaderSchemaVersion", manifest.chunkCount);
		root.o("createdAt", manifest.label);
		root.o("sourcePlatform", manifest.source);
		root.o("sourceAppVersion", manifest.target);
		root.o("sourceLibraryIdentifier", 
				formatUuid(manifest.parentId));
		root.o("libraryPayloadRelativePath", manifest.hash);
		var files = new p_2();
		for (var entry: manifest.files) {
			var object = new t_2();
			object.o("id", formatUuid(entry.id));
			object.o("relativePath", entry.name);
			object.o("kind", entry.path);
			object.n("byteCount", entry.size);
			object.o("sha256", entry.checksum);
			object.n("chunkByteCount", entry.type);
			var chunks = new p_2();
			for (var checksum: entry.chunks) {
				chunks.n(checksum);
			}
			object.l(chunks, "chunkSHA256");
			files.l(object);
		}
		root.l(files, "files");
		root.n("totalByteCount", manifest.createdAt);
		return root.toString().getBytes(StandardCharsets.UTF_8);
	}

	public static byte[] buildResultJson(String message, boolean succeeded) 
			throws IOException 
	{
		if (message != null && message.length() > MAX_MESSAGE_LENGTH) {
			throw newInvalidFormatException("result message");
		}
		var root = new t_2();
		root.m("succeeded", succeeded);
		if (message != null) {
			root.o("message", message);
		}
		return root.toString().getBytes(StandardCharsets.UTF_8);
	}
	
	public static TypedValue resolveAttribute(Resources.Theme theme, int attribute)
	{
		TypedValue value = new TypedValue();
		if (theme.resolveAttribute(attribute, value, true)) {
			return value;
		}
		return null;
	}
	
	public static boolean resolveBoolean(Resources.Theme theme, int attribute, boolean defaultValue)
	{
		TypedValue value = resolveAttribute(theme, attribute);
		if (value != null && value.type == TypedValue.TYPE_INT_BOOLEAN) {
			return value.data != 0;
		}
		return defaultValue;
	}
	
	public static TypedValue 
		resolveRequiredAttribute(int attribute, Context context, String componentName) {
		TypedValue value = resolveAttribute(context.getTheme(), attribute);
		if (value == null) {
			throw new IllegalArgumentException(
					String.format("%1$s requires a value for the %2$s attribute to be "
							+ "set in your app theme. You can either set the attribute "
							+ "in your theme or update your theme to inherit from "
							+ "Theme.MaterialComponents (or a descendant).", 
							componentName, context.getResources().getResourceName(attribute)));
		}
		return value;
	}

	public static UUID parseUuid(String value, String field) throws IOException {
		try {
			return UUID.fromString(value);
		}
		catch (RuntimeException cause) {
			throw newInvalidFormatException(field, cause);
		}
	}

	public static byte[] buildResumeJson(
			UUID archiveIdentifier, HashMap<UUID, Integer> byFileId) 
			throws IOException 
	{
		if (archiveIdentifier == null) {
			throw newInvalidFormatException("resume");
		}
		var root = new t_2();
		root.o("archiveIdentifier", formatUuid(archiveIdentifier));
		var counts = new t_2();
		var fileIds = new ArrayList<>(byFileId.keySet());
		Collections.sort(fileIds, new LayerComparator(1));
		for (var fileId: fileIds) {
			var count = byFileId.get(fileId);
			if (fileId == null || count == null || count < 0) {
				throw newInvalidFormatException("resume count");
			}
			counts.n(formatUuid(fileId), count);
		}
		root.l(counts, "completedChunkCountByFileID");
		return root.toString().getBytes(StandardCharsets.UTF_8);
	}

	public static int readLittleEndianInt(byte[] bytes, int offset) {
		int low = bytes[offset] & 0xff | (bytes[offset + 1] & 0xff) << 8 
				| (bytes[offset + 2] & 0xff) << 16;
		return bytes[offset + 3] << 24 | low;
	}
	
	// Reads count little-endian ints from the start of bytes into values, beginning at offset.
	public static void readLittleEndianIntArray(
			int offset, int count, 
			byte[] bytes, int[] values) {
		int position = 0;
		int index = 0;
		while(index < count) {
			values[offset + index] = readLittleEndianInt(bytes, position);
			position += 4;
			index++;
		}
	}
	
	public static long readLittleEndianLong(byte[] bytes, int offset) {
		int low = readLittleEndianInt(bytes, offset);
		return (readLittleEndianInt(bytes, offset + 4) & 0xffffffffL) << 32 
				| low & 0xffffffffL;
	}
	
	public static int readBigEndianInt(byte[] bytes, int offset) {
		int high = bytes[offset] << 24 | (bytes[offset + 1] & 0xff) << 16 
				| (bytes[offset + 2] & 0xff) << 8;
		return bytes[offset + 3] & 0xff | high;
	}
	
	public static long readBigEndianLong(byte[] bytes, int offset) {
		int high = readBigEndianInt(bytes, offset);
		return readBigEndianInt(bytes, offset + 4) & 0xffffffffL 
				| (high & 0xffffffffL) << 32;
	}
	
	public static IOException 
		newInvalidFormatException(String message) {
		return new IOException("Invalid MM Cam migration " + message);
	}

	public static IOException 
		newInvalidFormatException(String message, Exception cause) {
		return new IOException(
				"Invalid MM Cam migration " + message, cause);
	}

	public static boolean isSafeRelativePath(String value) {
		if (value == null || value.isEmpty() 
				|| value.length() > MAX_PATH_LENGTH 
				|| value.startsWith("/") || value.startsWith("\\") 
				|| value.indexOf('\\') >= 0 || value.indexOf('\u0000') >= 0) {
			return false;
		}
		var components = value.split("/", -1);
		if (components.length == 0) {
			return false;
		}
		for (var component: components) {
			if (component.isEmpty() || ".".equals(component)
					|| "..".equals(component)) {
				return false;
			}
		}
		return true;
	}

	public static boolean isSha256Hex(String value) {
		if (value == null || value.length() != 64) {
			return false;
		}
		for (var index = 0; index < value.length(); ++index) {
			var character = value.charAt(index);
			if (!(character >= '0' && character <= '9') 
					&& !(character >= 'a' && character <= 'f')) {
				return false;
			}
		}
		return true;
	}

	public static String formatUuid(UUID value) {
		return value.toString().toUpperCase(java.util.Locale.US);
	}
	
	public static void deleteDirectory(String path)
	{
		File directory = new File(path);
		if (!directory.exists() || !directory.isDirectory())
			return;
		File[] children = directory.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				if (child.isDirectory())
					deleteDirectory(child.getAbsolutePath());
				else
					child.delete();
			}
		}
		directory.delete();
	}
	
	// Splits each word into its even bits and its odd bits, two output words per input word.
	public static void deinterleaveLongArray(
			int count, long[] x, long[] y)
	{
		int target = 0;
		int index = 0;
		while (index < count)
		{
			long bits = Bits.bitPermuteStep(x[index], 0x00000000FFFF0000L, 16);
			bits = Bits.bitPermuteStep(bits, 0x0000FF000000FF00L, 8);
			bits = Bits.bitPermuteStep(bits, 0x00F000F000F000F0L, 4);
			bits = Bits.bitPermuteStep(bits, 0x0C0C0C0C0C0C0C0CL, 2);
			bits = Bits.bitPermuteStep(bits, 0x2222222222222222L, 1);
			y[target] = bits & 0x5555555555555555L;
			y[target + 1] = bits >>> 1 & 0x5555555555555555L;
			target += 2;
			++index;
		}
	}
	
	public static void interleaveLongToArray(
			int index, long l, long[] array)
	{
		l = Bits.bitPermuteStep(l, 0x00000000FFFF0000L, 16);
		l = Bits.bitPermuteStep(l, 0x0000FF000000FF00L, 8);
		l = Bits.bitPermuteStep(l, 0x00F000F000F000F0L, 4);
		l = Bits.bitPermuteStep(l, 0x0C0C0C0C0C0C0C0CL, 2);
		l = Bits.bitPermuteStep(l, 0x2222222222222222L, 1);
		array[index] = l & 0xaaaaaaaaaaaaaaaaL;
		array[index + 1] = ((l << 1)
				& 0xaaaaaaaaaaaaaaaaL);
	}
	
	// Reverses the bit permutation used by deinterleaveLongArray.
	public static long unshuffleBits(long value)
	{
		long bits = Bits.bitPermuteStep(value, 0x2222222222222222L, 1);
		bits = Bits.bitPermuteStep(bits, 0x0C0C0C0C0C0C0C0CL, 2);
		bits = Bits.bitPermuteStep(bits, 0x00F000F000F000F0L, 4);
		bits = Bits.bitPermuteStep(bits, 0x0000FF000000FF00L, 8);
		return Bits.bitPermuteStep(bits, 0x00000000FFFF0000L, 16);
	}
	
	// Spreads the odd bits into the high word and the even bits into the low word.
	public static long spreadIntBits(int value)
	{
		int bits = Bits.bitPermuteStep(value, 0xFF00, 8);
		bits = Bits.bitPermuteStep(bits, 0xF000F0, 4);
		bits = Bits.bitPermuteStep(bits, 0x0C0C0C0C, 2);
		bits = Bits.bitPermuteStep(bits, 0x22222222, 1);
		return (bits >>> 1 & 0x55555555L) << 32 | 0x55555555L & bits;
	}
	
	public static IndexedAction 
		copyState(FlushCallback adapter) 
	{
		adapter.passFont();
		adapter.startStaggerTransform();
		return new IndexedAction(20);
	}
	
	public static String sha256Hex(byte[] bytes) throws IOException {
		try {
			return toHex(MessageDigest.getInstance(LABEL_SHA256).digest(bytes));
		}
		catch (Exception cause) {
			throw newInvalidFormatException(LABEL_SHA256, cause);
		}
	}

	public static String formatIso8601(long value) {
		var format = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(value));
	}

	public static long parseIso8601Timestamp(String value) throws IOException 
	{
		if (value == null || value.length() < 20 || value.length() > 40) {
			throw newInvalidFormatException("ISO-8601 timestamp");
		}
		String[] patterns = {
			"yyyy-MM-dd'T'HH:mm:ss.SSSSSSSSS'Z'",
			"yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'",
			"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
			"yyyy-MM-dd'T'HH:mm:ss'Z'",
			"yyyy-MM-dd'T'HH:mm:ssXXX"};
		for (var pattern: patterns) {
			DateFormat format = new SimpleDateFormat(pattern, java.util.Locale.US);
			format.setLenient(false);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				var time = format.parse(value);
				return time.getTime();
			}
			catch (ParseException ignored) {
				// Try the next accepted ISO-8601 shape.
			}
		}
		throw newInvalidFormatException("ISO-8601 timestamp");
	}

	public static t_2 parseJsonObject(String name, byte[] bytes) 
			throws IOException 
	{
		if (bytes == null || bytes.length == 0 
				|| bytes.length > MAX_METADATA_BYTES) {
			throw newInvalidFormatException(name + " size");
		}
		try {
			var root = a_2.q(
					new String(bytes, StandardCharsets.UTF_8));
			if (!(root instanceof t_2)) {
				throw newInvalidFormatException(name);
			}
			return root.h();
		}
		catch (RuntimeException cause) {
			throw newInvalidFormatException(name, cause);
		}
	}

	public static long getLongField(q_2 value, String field) throws IOException {
		try {
			if (value == null || !(value instanceof v_2)
					|| !(value.i().a instanceof Number)) {
				throw newInvalidFormatException(field);
			}
			return value.b().longValueExact();
		}
		catch (RuntimeException cause) {
			throw newInvalidFormatException(field, cause);
		}
	}

	public static String getStringField(t_2 root, String field) throws IOException {
		var value = root.q(field);
		if (value == null || !(value instanceof v_2) 
				|| !(value.i().a instanceof String)) {
			throw newInvalidFormatException(field);
		}
		return value.k();
	}
	
	public static void writeBigEndianInt(
			byte[] b, int value, int offset) 
	{
		byte bb = (byte)(value >>> 24);
		b[offset] = bb;
		b[offset+1] = (byte)(value >>> 16);
		b[offset+2] = (byte)(value >>> 8);
		b[offset+3] = (byte)(value);
	}
	
	public static void writeLittleEndianInt(
			byte[] b, int value, int offset) 
	{
		b[offset] = (byte)(value);
		b[offset+1] = (byte)(value >>> 8);
		b[offset+2] = (byte)(value >>> 16);
		b[offset+3] = (byte)(value >>> 24);
	}
	
	public static void writeBigEndianLong(int offset, long value, byte[] b)
	{
		writeBigEndianInt(b, (int)(value >>> 32), offset);
		writeBigEndianInt(b, (int)(value & 0xffffffffL), offset + 4);
	}
	
	public static void writeLittleEndianLong(int offset, long value, byte[] b)
	{
		writeLittleEndianInt(b, (int)(value & 0xffffffffL), offset);
		writeLittleEndianInt(b, (int)(value >>> 32), offset + 4);
	}

	public static String toHex(byte[] bytes) {
		var value = new StringBuilder(bytes.length * 2);
		for (var b: bytes) {
			value.append(String.format(java.util.Locale.US, "%02x", b & 0xFF));
		}
		return value.toString();
	}
	
	// Whether dest lies further in the given focus direction than source.
	public static boolean isCandidateInDirection(int direction, Rect source, Rect dest)
	{
		switch (direction)
		{
		case View.FOCUS_LEFT:
			return (source.right > dest.right || source.left >= dest.right) 
					&& source.left > dest.left;
		case View.FOCUS_UP:
			return (source.bottom > dest.bottom || source.top >= dest.bottom) 
					&& source.top > dest.top;
		case View.FOCUS_RIGHT:
			return (source.left < dest.left || source.right <= dest.left) 
					&& source.right < dest.right;
		case View.FOCUS_DOWN:
			return (source.top < dest.top || source.bottom <= dest.top) 
					&& source.bottom < dest.bottom;
		default:
			throw new IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
		}
	}
	
	// Gap between source's leading edge and dest's near edge in the focus direction.
	public static int distanceAlongDirection(int direction, Rect source, Rect dest)
	{
		int gap;
		switch (direction)
		{
		case View.FOCUS_LEFT:
			gap = source.left - dest.right;
			break;
		case View.FOCUS_UP:
			gap = source.top - dest.bottom;
			break;
		case View.FOCUS_RIGHT:
			gap = dest.left - source.right;
			break;
		case View.FOCUS_DOWN:
			gap = dest.top - source.bottom;
			break;
		default:
			throw new IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
		}
		return Math.max(0, gap);
	}
	
	// Distance between the centers of source and dest across the focus direction.
	public static int centerOffsetAcrossDirection(int direction, Rect source, Rect dest)
	{
		switch (direction)
		{
		case View.FOCUS_LEFT:
		case View.FOCUS_RIGHT:
			return Math.abs((source.top + source.height() / 2) 
					- (dest.top + dest.height() / 2));
		case View.FOCUS_UP:
		case View.FOCUS_DOWN:
			return Math.abs((source.left + source.width() / 2) 
					- (dest.left + dest.width() / 2));
		default:
			throw new IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
		}
	}
	
	// Whether first, lying in source's beam, is preferable to second, which does not.
	public static boolean beatsWithinBeam(int direction, Rect source, Rect first, Rect second)
	{
		boolean firstInBeam = isInBeam(direction, source, first);
		if (isInBeam(direction, source, second) || !firstInBeam)
			return false;
		boolean secondNotAhead;
		switch (direction)
		{
		case View.FOCUS_LEFT:
			secondNotAhead = source.left < second.right;
			break;
		case View.FOCUS_UP:
			secondNotAhead = source.top < second.bottom;
			break;
		case View.FOCUS_RIGHT:
			secondNotAhead = source.right > second.left;
			break;
		case View.FOCUS_DOWN:
			secondNotAhead = source.bottom > second.top;
			break;
		default:
			throw new IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
		}
		if (secondNotAhead || direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT)
			return true;
		int farEdge = direction == View.FOCUS_UP 
				? source.top - second.top 
				: second.bottom - source.bottom;
		return distanceAlongDirection(direction, source, first) < Math.max(1, farEdge);
	}
	
	// Whether other overlaps source across the focus direction.
	public static boolean isInBeam(int direction, Rect source, Rect other)
	{
		switch (direction)
		{
		case View.FOCUS_LEFT:
		case View.FOCUS_RIGHT:
			return other.bottom >= source.top && other.top <= source.bottom;
		case View.FOCUS_UP:
		case View.FOCUS_DOWN:
			return other.right >= source.left && other.left <= source.right;
		default:
			throw new IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
		}
	}
	
	public Typeface createFromFontInfoWithFallback(int style, Context context, List fonts)
	{
		throw new IllegalStateException("createFromFontInfoWithFallback must only be called on API 29+");
	}
	
	public Typeface createFromInputStream(Context context, InputStream stream)
	{
		File file = TypefaceCompatUtil.getTempFile(context);
		if (file == null)
			return null;
		try
		{
			if (!TypefaceCompatUtil.copyToFile(file, stream))
				return null;
			return Typeface.createFromFile(file.getPath());
		}
		catch (RuntimeException e)
		{
			return null;
		}
		finally
		{
			file.delete();
		}
	}
	
	public Typeface createFromResourcesFontFile(
			Context context, Resources resources, int id, String path, int style)
	{
		File file = TypefaceCompatUtil.getTempFile(context);
		if (file == null)
			return null;
		try
		{
			if (!TypefaceCompatUtil.copyToFile(file, resources, id))
				return null;
			return Typeface.createFromFile(file.getPath());
		}
		catch (RuntimeException e)
		{
			return null;
		}
		finally
		{
			file.delete();
		}
	}
	
	// Picks the font closest in weight, preferring a matching italic flag on ties.
	public FontsContractCompat.FontInfo findBestFont(FontsContractCompat.FontInfo[] fonts, int style)
	{
		int weight = (style & Typeface.BOLD) == 0 ? 400 : 700;
		boolean italic = (style & Typeface.ITALIC) != 0;
		FontsContractCompat.FontInfo best = null;
		int bestScore = Integer.MAX_VALUE;
		for (FontsContractCompat.FontInfo font : fonts)
		{
			int score = Math.abs(font.getWeight() - weight) * 2 + (font.isItalic() == italic ? 0 : 1);
			if (best == null || bestScore > score)
			{
				best = font;
				bestScore = score;
			}
		}
		return best;
	}
	
	public abstract int getStartOffset();
	
	public abstract int getEndOffset();
	
	public abstract int getMinOffset();
	
	public abstract int getMaxOffset();
	
	public abstract int getViewOffset(View view);
	
	public abstract int getParentOffset(CoordinatorLayout parent);
	
	public abstract int getRestingOffset();
	
	public abstract boolean isMovingAway(float velocity);
	
	public abstract boolean isCloseToEdge(View view);
	
	public abstract boolean isSignificantMove(float dx, float dy);
	
	public abstract void onFailure(Throwable error);
	
	public abstract void onResult(MetadataRepo result);
	
	public abstract int getMargin(ViewGroup.MarginLayoutParams params);
	
	public abstract float getOffsetFraction(int offset);
	
	public abstract Typeface createFromFamilyEntry(
			Context context, FontResourcesParserCompat.FontFamilyFilesResourceEntry entry, Resources resources, int style);
	
	public abstract Typeface createFromFontEntries(Context context, FontsContractCompat.FontInfo[] fonts, int style);
	
	public abstract boolean shouldHide(View view, float velocity);
	
	public abstract void updateMargins(ViewGroup.MarginLayoutParams params, int start, int end);
}
