/*
 * Talks to a game router and a score server over HTTP GET, sending most queries as XXTEA-encrypted
 * base64 text with a random per-request key spliced into it. It parses the plain-text reply into
 * an int list, one concatenated string buffer and at most two images. Every public request method
 * goes through request, which resets all reply state, reads the stream one character at a time and
 * then treats the first integer as the result code. Callers then read that reply through the
 * next/skip cursors and the getters until the next request replaces it. Timing totals accumulate
 * on the instance, while the Random and the base64 tables are static and shared.
 */
package chicken;

import java.io.InputStream;
import java.util.Date;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public class ScoreClient {
    /**
     * The 62 letters and digits that sanitize keeps and randomToken draws from.
     */
    private static final String alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /**
     * submitScore appends the encoded query directly after the trailing '?'.
     */
    private static final String scoresUrl = "http://scores.gamehub.example/scores.aspx/u?";

    private static final String routerUrl = "http://router.gamehub.example/";

    /**
     * Shared by all instances and reseeded from the clock by every constructor.
     */
    private static final Random random = new Random();

    /**
     * Reply items beyond these caps are consumed from the stream but dropped.
     */
    private static final int maxValues = 100;

    private static final int maxStrings = 30;

    private static final int maxImages = 2;

    /**
     * values[0] is the result code, and in a parsed reply values[1..3] are the start offsets for
     * values, strings and images.
     */
    private int[] values = new int[maxValues];

    private String text;

    /**
     * String i spans text from stringEnds[i-1] (or 0 for i == 0) to stringEnds[i]; for example
     * "ab" then "cde" give text "abcde" and ends {2, 5}.
     */
    private int[] stringEnds = new int[maxStrings];

    private Image[] images = new Image[maxImages];

    private Image image;

    private int valueCount;

    private int stringCount;

    private int imageCount;

    private int valueIndex;

    private int stringIndex;

    private int imageIndex;

    /**
     * Start offsets from the reply header: items before them are header items, and the cursors
     * begin at them.
     */
    private int valueStart;

    private int stringStart;

    private int imageStart;

    /**
     * Code of the last request: 0 for success, the server's code, or -1 when the request or parse
     * failed.
     */
    private int result;

    private int rank;

    private int extraValue;

    /**
     * Set only by a request that returned code 0, so after a failed request it keeps its earlier
     * value.
     */
    private boolean pending;

    private String title;

    private String label;

    private String description;

    /**
     * Every character read, separators included; it is assigned only when the stream is read to
     * its end.
     */
    private String rawResponse;

    private String errorMessage;

    public long totalTime = 0;

    public long maxTime = 0;

    public long averageTime = 0;

    private long requestCount = 0;

    private long lastTime = 0;

    private static char[] base64Chars = new char[64];

    private static byte[] base64Reverse;

    static {
        // Builds the standard base64 alphabet A-Z, a-z, 0-9, '+', '/' in index order.
        int index = 0;
        for (char c = 'A'; c <= 'Z'; c++)
            base64Chars[index++] = c;
        for (char c = 'a'; c <= 'z'; c++)
            base64Chars[index++] = c;
        for (char c = '0'; c <= '9'; c++)
            base64Chars[index++] = c;
        base64Chars[index++] = '+';
        base64Chars[index++] = '/';

        // The reverse table covers ASCII only; every non-alphabet entry is -1, and a char of 128
        // or more would index past its end.
        base64Reverse = new byte[128];
        for (int i = 0; i < base64Reverse.length; i++)
            base64Reverse[i] = (byte) -1;
        for (int i = 0; i < 64; i++)
            base64Reverse[base64Chars[i]] = (byte) i;
    }

    public ScoreClient() {
        long time = (new Date()).getTime();
        random.setSeed(time);
    }

    /**
     * The whole query, key fields included, is encrypted by encodeQuery; parse is false, so only
     * the result code and the error message are meaningful afterwards.
     */
    public int authenticate(String id, String key, String bootId,
            String password, String platformUser, int x, int y, String o) {
        String s = (new StringBuffer().append("ID=").append(id).append("&b=")
                .append(key).append("&u=").append(bootId).append("&pw=")
                .append(password).append("&pu=").append(platformUser).append(
                        "&X=").append(x).append("&Y=").append(y).append("&o=")
                .append(o)).toString();
        request((new StringBuffer().append(routerUrl).append("router.aspx/auth?")
                .append(encodeQuery(s))).toString(), false);
        return result;
    }

    public int selectGame(String sessionId, String gameId) {
        String s = (new StringBuffer().append("SessionID=").append(sessionId)
                .append("&GameID=").append(gameId)).toString();
        request((new StringBuffer().append(routerUrl).append("router.aspx/select?")
                .append(encodeQuery(s))).toString(), false);
        return result;
    }

    /**
     * Session and game ids are joined with no separator before encryption, and the reply is parsed
     * for header items.
     */
    public int fetchEncoded(String url, String sessionId, String gameId) {
        request((new StringBuffer().append(url).append(
                encodeQuery((new StringBuffer().append(sessionId).append(
                        gameId)).toString()))).toString(), true);
        return result;
    }

    public int submitScore(String scoreId, int score, int level, String key,
            String bootId, String password, String platformUser) {
        String s = (new StringBuffer().append("ID=").append(scoreId).append(
                "&X=").append(score).append("&Y=").append(level)
                .append("&b=").append(key).append("&pl=")
                .append(platformUser)).toString();
        // Credentials shorter than four characters are left out of the query.
        if (bootId.length() >= 4 && password.length() >= 4)
            s = (new StringBuffer().append(s).append("&u=").append(bootId)
                    .append("&pw=").append(password)).toString();
        s = (new StringBuffer().append(scoresUrl)
                .append(encodeQuery(s))).toString();
        request(s, true);
        return result;
    }

    /**
     * Sends the URL as given, without encoding.
     */
    public int fetch(String url) {
        request(url, true);
        return result;
    }

    public boolean hasMoreValues() {
        if (valueCount > valueIndex)
            return true;
        else
            return false;
    }

    public boolean hasMoreStrings() {
        if (stringCount > stringIndex)
            return true;
        else
            return false;
    }

    /**
     * Clamps the cursor into [valueStart, valueCount], so a negative count rewinds but never into
     * the header; e.g. valueStart 4, valueIndex 6, count -5 gives max(4, 1) = 4.
     */
    public void skipValues(int count) {
        valueIndex = Math.min(Math.max(valueStart, valueIndex + count),
                valueCount);
    }

    /**
     * Same clamping as skipValues, with stringStart as the floor.
     */
    public void skipStrings(int count) {
        stringIndex = Math.min(Math.max(stringStart, stringIndex + count),
                stringCount);
    }

    /**
     * Returns 0 when exhausted, which is indistinguishable from a real 0, so check hasMoreValues
     * first.
     */
    public int nextValue() {
        if (valueCount > valueIndex)
            return values[valueIndex++];
        else
            return 0;
    }

    /**
     * Random access by position that leaves the string cursor untouched; used for header strings
     * and the server's error text.
     */
    private String stringAtIndex(int index) {
        if (stringCount > index) {
            int start = 0;
            if (index != 0)
                start = stringEnds[index - 1];
            return text.substring(start, stringEnds[index]);
        } else {
            return "";
        }
    }

    public String nextString() {
        if (stringCount > stringIndex) {
            int start = 0;
            if (stringIndex != 0)
                start = stringEnds[stringIndex - 1];
            return text.substring(start, stringEnds[stringIndex++]);
        } else {
            return "";
        }
    }

    /**
     * Reads from the images array starting at imageStart.
     */
    public Image nextImage() {
        if (imageCount > imageIndex)
            return images[imageIndex++];
        else
            return null;
    }

    public long getLastTime() {
        return lastTime;
    }

    /**
     * Counts from valueStart regardless of the cursor; e.g. valueCount 10 and valueStart 4 give 6.
     */
    public int availableValues() {
        return valueCount - valueStart;
    }

    public Image getImage() {
        return image;
    }

    /**
     * Only drops this reference; the images array still holds the image until the next request
     * clears it.
     */
    public void clearImage() {
        image = null;
    }

    public int getRank() {
        return rank;
    }

    public int getExtraValue() {
        return extraValue;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getLabel() {
        return label;
    }

    public boolean isPending() {
        return pending;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getRawResponse() {
        return rawResponse;
    }

    // Fetches the URL and splits the response into numbers ('|'), base64 images ('^'),
    // encrypted strings ('`') and plain strings ('~').
    private void request(String location, boolean parse) {
        long lastTimeStart;
        int c;
        HttpConnection connection = null;
        InputStream inputStream = null;
        StringBuffer token = new StringBuffer();
        StringBuffer rawBuffer = new StringBuffer();
        // Old images are released and a collection requested before new ones are decoded, keeping
        // peak memory down.
        for (int i = 0; i < imageCount; i++)
            images[i] = null;
        image = null;
        System.gc();
        result = 0;
        errorMessage = "";
        imageCount = stringCount = valueCount = 0;
        imageIndex = stringIndex = valueIndex = 0;
        // The default of 1 keeps the result code out of availableValues for unparsed replies.
        valueStart = 1;
        imageStart = stringStart = rank = extraValue = 0;
        description = title = label = "";
        text = "";
        lastTimeStart = System.currentTimeMillis();
        try {
            connection = (HttpConnection) Connector.open(location);
            connection.setRequestMethod("GET");
            inputStream = connection.openInputStream();

            // The for-update appends each character to rawBuffer after the switch; every read byte
            // becomes one char.
            for (; (c = inputStream.read()) != -1; rawBuffer.append((char) c)) {
                // Each separator ends the pending token and says how to use it; a separator with
                // an empty token is ignored.
                switch (c) {
                default:
                    token.append((char) c);
                    break;

                case '|':
                    if (token.length() > 0) {
                        // A non-numeric token makes parseInt throw, which the catch below turns
                        // into result -1.
                        if (valueCount < maxValues)
                            values[valueCount++] = Integer.parseInt(token
                                    .toString());
                        token.delete(0, token.length());
                    }
                    break;

                case '^':
                    if (token.length() > 0) {
                        // The token is decoded before the cap check, so surplus images are decoded
                        // and then discarded.
                        byte bytes[] = base64Decode(token.toString());
                        token.delete(0, token.length());
                        if (imageCount < maxImages)
                            images[imageCount++] = Image.createImage(bytes, 0,
                                    bytes.length);
                    }
                    break;

                case '`':
                    if (token.length() > 0) {
                        if (stringCount < maxStrings) {
                            // Tokens ending in '`' are decrypted by decodeQuery before joining the
                            // buffer, while '~' tokens are joined as they are.
                            text = (new StringBuffer().append(text)).append(
                                    decodeQuery(token.toString())).toString();
                            stringEnds[stringCount++] = text.length();
                        }
                        token.delete(0, token.length());
                    }
                    break;

                case '~':
                    if (token.length() > 0) {
                        if (stringCount < maxStrings) {
                            text = (new StringBuffer().append(text)).append(
                                    token.toString()).toString();
                            stringEnds[stringCount++] = text.length();
                        }
                        token.delete(0, token.length());
                    }
                    break;
                }
            }

            token.delete(0, token.length());
            rawResponse = rawBuffer.toString();
            rawBuffer.delete(0, rawBuffer.length());
            // A reply without its result code is a failed request.
            if (valueCount == 0)
                throw new Exception();
        } catch (Exception exception) {
            // Any exception lands here, including network errors, bad numbers or images and a
            // reply without integers.
            result = -1;
            errorMessage = "Problem talking to server.  Please try again.";
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
                if (connection != null)
                    connection.close();
            } catch (Exception exception) {
            }
            // Elapsed time is recorded for failures too; averageTime uses integer division.
            lastTime = System.currentTimeMillis() - lastTimeStart;
            totalTime += lastTime;
            requestCount++;
            averageTime = totalTime / requestCount;
            if (maxTime == 0L || maxTime < lastTime)
                maxTime = lastTime;
        }
        // Only a request that reached the end of the stream with at least one value takes the
        // result code from the reply.
        if (result == 0) {
            result = values[0];
            // With a nonzero server code, the first string becomes the error message and all
            // cursors stay at 0.
            if (result != 0) {
                if (stringCount > 0)
                    errorMessage = stringAtIndex(0);
            } else {
                pending = false;
                // Skips the result code even in replies that are not parsed.
                valueIndex = 1;
                // A header needs at least four values; fewer leave all start offsets at their
                // defaults.
                if (parse && valueCount > 3) {
                    valueStart = values[1];
                    stringStart = values[2];
                    imageStart = values[3];
                    valueIndex = valueStart;
                    stringIndex = stringStart;
                    imageIndex = imageStart;
                    if (stringIndex + imageIndex > 0)
                        pending = true;
                    // Walks the header strings from 0 up to stringStart. Example: stringStart 3
                    // with an image gives string 0, then "||" and string 1 as title, string 2 as
                    // label, and no description.
                    int stringIndex2 = 0;
                    if (imageCount > 0)
                        image = images[0];
                    if (stringCount > stringIndex2
                            && stringIndex > stringIndex2)
                        title = stringAtIndex(stringIndex2++).trim();
                    // The second header string joins the title only when the reply carried an
                    // image.
                    if (stringCount > stringIndex2
                            && stringIndex > stringIndex2
                            && image != null) {
                        if (title.length() > 0)
                            title = (new StringBuffer().append(title)).append("||").toString();
                        title = (new StringBuffer().append(title)).append(
                                stringAtIndex(stringIndex2++).trim()).toString();
                    }
                    if (stringCount > stringIndex2
                            && stringIndex > stringIndex2)
                        label = stringAtIndex(stringIndex2++).trim();
                    if (stringCount > stringIndex2
                            && stringIndex > stringIndex2)
                        description = stringAtIndex(stringIndex2++).trim();
                    // Rank and extra value are taken only when values 4 and 5 lie inside the
                    // header, before the value cursor.
                    if (valueCount > 5
                            && valueIndex > 5) {
                        rank = values[4];
                        extraValue = values[5];
                    }
                }
            }
        }
    }

    private static String base64Encode(byte[] buffer) {
        int len = buffer.length;
        // end counts the significant output characters. E.g. 4 input bytes give end (16 + 2) / 3 =
        // 6 in an 8-char array, so positions 6 and 7 become '='.
        int end = ((len * 4) + 2) / 3;
        char[] text = new char[(((len + 2) / 3) * 4)];
        int index = 0;
        for (int i = 0; i < len;) {
            int b1 = buffer[i++] & 0xff;
            int b2 = (i < len) ? (buffer[i++] & 0xff) : 0;
            int b3 = (i < len) ? (buffer[i++] & 0xff) : 0;
            int c1 = b1 >>> 2;
            int c2 = ((b1 & 0x03) << 4) | (b2 >>> 4);
            int c3 = ((b2 & 0x0f) << 2) | (b3 >>> 6);
            int c4 = b3 & 0x3f;
            text[index++] = base64Chars[c1];
            text[index++] = base64Chars[c2];
            text[index] = (index < end) ? base64Chars[c3] : '=';
            index++;
            text[index] = (index < end) ? base64Chars[c4] : '=';
            index++;
        }

        return new String(text);
    }

    private static byte[] base64Decode(String text) {
        int len = text.length();
        while ((len > 0) && (text.charAt(len - 1) == '='))
            len--;
        // Trailing '=' is stripped first, so "QUI=" gives len 3 and 3 * 3 / 4 = 2 bytes, while
        // four chars give 3.
        int bufLen = len * 3 / 4;
        byte[] buffer = new byte[bufLen];
        char c1, c2, c3, c4;
        byte b1, b2, b3, b4;
        int index = 0;
        for (int i = 0; i < len;) {
            c1 = text.charAt(i++);
            c2 = text.charAt(i++);
            // Missing third or fourth characters are treated as 'A' (value 0), and the bufLen
            // checks below drop the bytes they would produce.
            c3 = (i < len) ? text.charAt(i++) : 'A';
            c4 = (i < len) ? text.charAt(i++) : 'A';
            b1 = base64Reverse[c1];
            b2 = base64Reverse[c2];
            b3 = base64Reverse[c3];
            b4 = base64Reverse[c4];
            int x = (b1 << 2) | (b2 >>> 4);
            int y = ((b2 & 0x0f) << 4) | (b3 >>> 2);
            int z = ((b3 & 0x03) << 6) | (b4);
            buffer[index++] = (byte) x;
            if (index < bufLen)
                buffer[index++] = (byte) y;
            if (index < bufLen)
                buffer[index++] = (byte) z;
        }

        return buffer;
    }

    // XXTEA encryption, result is base64 encoded
    private String encrypt(String text, String keyText) {
        int[] v;
        int[] k;
        int n, rounds, sum, delta;
        int p, z, y, e, mx;
        v = stringToInts(text);
        k = keyToInts(keyText);
        n = v.length;

        // Empty input gives an empty string, not an encrypted block.
        if (n == 0)
            return "";

        // XXTEA needs at least two words, so a single word is padded with a zero word.
        if (n == 1) {
            p = v[0];
            v = new int[2];
            v[0] = p;
            v[1] = 0;
            n++;
        }

        z = v[n - 1];
        y = v[0];
        delta = 0x9e3779b9;
        // Fewer words means more rounds: 2 words give 32 rounds and 13 words give 10.
        rounds = 6 + 52 / n;
        sum = 0;

        while (rounds-- > 0) {
            sum += delta;
            // e mixes bits of sum into the choice of key word used at each position.
            e = (sum >>> 2) & 3;
            for (p = 0; p < n - 1; p++) {
                y = v[p + 1];
                mx = ((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))
                        ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
                z = (v[p] += mx);
            }
            y = v[0];
            mx = ((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))
                    ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
            z = (v[n - 1] += mx);
        }

        return base64Encode(intsToBytes(v));
    }

    // XXTEA decryption, zero bytes are dropped from the result
    private String decrypt(byte[] crypt, String keyText) {
        int[] v, k;
        int n, rounds, sum, delta;
        int p, z, y, e, mx;
        v = bytesToInts(crypt);
        k = keyToInts(keyText);
        n = v.length;

        if (n == 0)
            return "";

        z = v[n - 1];
        y = v[0];
        delta = 0x9e3779b9;
        rounds = 6 + 52 / n;
        // sum starts at rounds times delta, with int overflow matching encrypt's repeated
        // additions, and falls by delta to zero, so the loop runs exactly rounds times.
        sum = rounds * delta;

        // decrypt
        while (sum != 0) {
            e = (sum >>> 2) & 3;
            for (p = n - 1; p > 0; p--) {
                z = v[p - 1];
                mx = ((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))
                        ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
                y = (v[p] -= mx);
            }
            z = v[n - 1];
            mx = ((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))
                    ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
            y = (v[0] -= mx);
            sum -= delta;
        }

        // Each nonzero byte becomes one char; this also removes the '\0' padding that stringToInts
        // adds.
        byte[] data = intsToBytes(v);
        String plain = "";
        for (int i = 0; i < data.length; i++)
            if (data[i] != 0)
                plain = (new StringBuffer().append(plain)).append(
                        (char) (data[i] & 0xff)).toString();
        return plain;
    }

    private int[] stringToInts(String s) {
        // Packs four chars per int little-endian after padding with '\0'; e.g. "abcde" gives 2
        // words with 3 padding chars.
        int len = (s.length() + 3) / 4;
        int[] v = new int[len];
        int pad = len * 4 - s.length();
        for (int i = 0; i < pad; i++)
            s = (new StringBuffer().append(s)).append('\0').toString();
        for (int i = 0; i < len; i++)
            v[i] = s.charAt(i * 4) + (s.charAt(i * 4 + 1) << 8)
                    + (s.charAt(i * 4 + 2) << 16)
                    + (s.charAt(i * 4 + 3) << 24);
        return v;
    }

    /**
     * Unpacks little-endian, four bytes per int, the inverse of bytesToInts.
     */
    private byte[] intsToBytes(int[] v) {
        byte[] buf = new byte[v.length * 4];
        int bufindex = 0;

        for (int i = 0; i < v.length; i++, bufindex += 4) {
            buf[bufindex] = (byte) (v[i] & 0xff);
            buf[bufindex + 1] = (byte) ((v[i] >> 8) & 0xff);
            buf[bufindex + 2] = (byte) ((v[i] >> 16) & 0xff);
            buf[bufindex + 3] = (byte) ((v[i] >> 24) & 0xff);
        }

        return buf;
    }

    private int[] bytesToInts(byte[] crypt) {
        // Expects a length that is a multiple of four, as intsToBytes and encrypt produce.
        int[] v = new int[(crypt.length + 3) / 4];
        for (int i = 0, bufindex = 0; i < v.length; i++, bufindex += 4)
            v[i] = (crypt[bufindex] & 0xff)
                    + ((crypt[bufindex + 1] & 0xff) << 8)
                    + ((crypt[bufindex + 2] & 0xff) << 16)
                    + ((crypt[bufindex + 3] & 0xff) << 24);
        return v;
    }

    // Pads the key with spaces to 16 characters and packs it into four ints
    private int[] keyToInts(String key) {
        int[] words = new int[4];
        int i = 0;
        // The 8-character keys from randomToken get eight spaces, filling the four words exactly.
        int pad = 16 - key.length();
        for (int j = 0; j < pad; j++)
            key = (new StringBuffer().append(key)).append(" ").toString();
        for (int j = 0; j < key.length(); j += 4)
            words[i++] = packFourChars(key.substring(j, j + 4));
        return words;
    }

    private int packFourChars(String s) {
        // Little-endian: the first char lands in the lowest byte.
        return s.charAt(0) + (s.charAt(1) << 8) + (s.charAt(2) << 16)
                + (s.charAt(3) << 24);
    }

    /**
     * Keeps only characters found in alphabet; e.g. "a-b c1" gives "abc1".
     */
    public String sanitize(String s) {
        String s1 = "";
        for (int i = 0, j = s.length(); i < j; i++)
            if (alphabet.indexOf(s.charAt(i)) >= 0)
                s1 = (new StringBuffer().append(s1).append(s.charAt(i)))
                        .toString();
        return s1;
    }

    /**
     * Builds an eight-character key of letters and digits from the shared Random.
     */
    private String randomToken() {
        String s = "";
        int len = alphabet.length();
        for (int i = 0; i < 8; i++)
            s = (new StringBuffer().append(s).append(
                    alphabet.charAt(Math.abs(random.nextInt()) % len)))
                    .toString();
        return s;
    }

    // Encrypts with a random 8-character key whose parts are spliced around the ciphertext
    private String encodeQuery(String raw) {
        String token = randomToken();
        String ciphered = encrypt(raw, token);
        // With key "abcdefgh" and cipher "XYZW==" the output is "abef" + "XYZW" + "gh" + "cd" +
        // "==", i.e. "abefXYZWghcd==".
        String result = (new StringBuffer().append(token.substring(0, 2)))
                .append(token.substring(4, 6)).toString();
        // Up to 50 trailing '=' are found so the key tail goes before the padding.
        int index = ciphered.length() - 1;
        for (int i = 50; (i-- > 0) && (index >= 0)
                && (ciphered.charAt(index) == '=');)
            index--;

        result = (new StringBuffer().append(result)
                .append(ciphered.substring(0, index + 1)).append(
                        token.substring(6, 8)).append(token.substring(2, 4)))
                .toString();
        result = (new StringBuffer().append(result)
                .append(ciphered.substring(index + 1, ciphered.length())))
                .toString();
        return result;
    }

    // Reassembles the key from the spliced parts and decrypts the rest
    private String decodeQuery(String raw) {
        // Inverse of encodeQuery: on "abefXYZWghcd==", index is 11, so the key is "ab" + "cd" +
        // "ef" + "gh" and the cipher is "XYZW" + "==".
        int length = raw.length();
        int index = length - 1;
        for (int i = 50; (i-- > 0) && (index >= 0)
                && (raw.charAt(index) == '=');)
            index--;

        String token = (new StringBuffer().append(raw.substring(0, 2)))
                .append(raw.substring(index - 1, index + 1)).append(
                        raw.substring(2, 4)).append(
                        raw.substring(index - 3, index - 1)).toString();
        // Removes the four leading key chars and the four chars before the padding, then puts the
        // padding back on for base64Decode.
        String cipher = (new StringBuffer()
                .append(raw.substring(4, index - 3)).append(
                        raw.substring(index + 1, length))).toString();
        return decrypt(base64Decode(cipher), token);
    }

}
