// Stand-in for the vendor's OCR engine (native library): its engine-key check always refuses.
package com.intsig.nativelib;

import android.content.Context;

import java.nio.charset.Charset;

/**
 * Stand-in for the OCR vendor's native bank-card engine (its native library is vendor-only and
 * cannot load on this JVM).
 * <p>
 * The engine-key check in {@link #InitEngine} ALWAYS refuses: it returns -1, the engine's key-error
 * code (CCREngine turns it into ERROR_APP_KEY, 102). No key passes it.
 * <p>
 * Recognition does not read pixels: it reads the card fields that a test frame carries as text.
 * A test frame is the preview bytes (NV21, width x height x 3 / 2) whose first bytes are one
 * UTF-8 line:
 * <pre>
 * CARD number=4111111111111111;holder=CHAN TAI MAN;valid=12/29\n
 * </pre>
 * number is required; holder and valid (MM/YY) may be left out (they read as empty). An optional
 * type=credit or type=debit gives the bank card type (credit when left out). The card network
 * comes from the number's prefix. A frame without such a line holds no card.
 */
public class BankCardScan {

    /** What the engine returns for a key it refuses. */
    private static final int KEY_ERROR = -1;

    private static final int BANK_CARD_UNKNOWN = 0;
    private static final int BANK_CARD_CREDIT = 1;
    private static final int BANK_CARD_DEBIT = 2;

    private static final int CARD_UNKNOWN = 0;
    private static final int CARD_VISA = 4;
    private static final int CARD_MASTER = 5;
    private static final int CARD_MAESTRO = 6;
    private static final int CARD_AMEX = 7;
    private static final int CARD_DINERS = 8;
    private static final int CARD_DISCOVER = 9;
    private static final int CARD_JCB = 10;
    private static final int CARD_CHINA_UNIONPAY = 11;

    /** The card corners last found by DetectCard, or null. */
    private static int[] lastBorder;

    /**
     * One recognition outcome. processedImage holds newWidth x newHeight pixels, 4 bytes each
     * (ARGB_8888 as Bitmap.copyPixelsFromBuffer reads it).
     */
    public static class Result {
        String cardNumber;
        int cardType;
        String cardValidThru;
        String cardHoldername;
        int bankCardType;
        int[] cardNumberOriginalPos;

        public String cardInsId;
        public String cardInsName;
        public int rotateAngle;
        public int newWidth;
        public int newHeight;
        public byte[] processedImage;

        public Result() {
        }

        public String getCardNumber() {
            return cardNumber;
        }

        public int getCardType() {
            return cardType;
        }

        public String getCardValidThru() {
            return cardValidThru;
        }

        public String getCardHoldername() {
            return cardHoldername;
        }

        public int getBankCardType() {
            return bankCardType;
        }

        /** The four corners (x,y pairs) of the card number in the frame. */
        public int[] getCardNumberOriginalPos() {
            return cardNumberOriginalPos;
        }
    }

    public static String GetVersion() {
        return "stand-in 1.0";
    }

    /**
     * The engine-key check. It always refuses and returns the key-error code -1.
     */
    public static int InitEngine(Context context, String db1Path, String db2Path, String key) {
        return KEY_ERROR;
    }

    /**
     * Finds the card in the guide rectangle (left, top, right, bottom). For a test frame the card
     * fills the rectangle (clipped to the frame): its corners go into points clockwise from the
     * top left, and 1 is returned. Otherwise 0.
     */
    public static int DetectCard(byte[] data, int width, int height, int left, int top, int right, int bottom,
                                 int[] points) {
        if (readCard(data) == null) {
            return 0;
        }
        int l = Math.max(0, left);
        int t = Math.max(0, top);
        int r = Math.min(width, right);
        int b = Math.min(height, bottom);
        if (r <= l || b <= t) {
            return 0;
        }
        int[] border = {l, t, r, t, r, b, l, b};
        System.arraycopy(border, 0, points, 0, 8);
        lastBorder = border;
        return 1;
    }

    /**
     * Reads the card the frame carries into result. Returns 1, or 0 when the frame holds no card.
     * The number's position is the number band of the card last detected (of the whole frame if
     * none was).
     */
    public static int RecognizeCardPreview(byte[] data, int width, int height, Result result) {
        String[] card = readCard(data);
        if (card == null) {
            return 0;
        }
        String number = card[0];
        String digits = number.replace(" ", "");
        result.cardNumber = number;
        result.cardHoldername = card[1];
        result.cardValidThru = card[2];
        result.bankCardType = card[3] == null || card[3].equals("credit") ? BANK_CARD_CREDIT
                : card[3].equals("debit") ? BANK_CARD_DEBIT : BANK_CARD_UNKNOWN;
        result.cardType = cardType(digits);
        result.cardInsId = digits.length() >= 6 ? digits.substring(0, 6) : digits;
        result.cardInsName = null;
        result.rotateAngle = 0;

        int[] box = lastBorder != null ? bounds(lastBorder, width, height) : new int[] {0, 0, width, height};
        int w = box[2] - box[0];
        int h = box[3] - box[1];
        int x0 = box[0] + w * 8 / 100;
        int x1 = box[0] + w * 92 / 100;
        int y0 = box[1] + h * 55 / 100;
        int y1 = box[1] + h * 68 / 100;
        result.cardNumberOriginalPos = new int[] {x0, y0, x1, y0, x1, y1, x0, y1};
        return 1;
    }

    /**
     * Cuts the area the four corners in positions enclose out of the frame's luminance plane,
     * turns it by result.rotateAngle (0, 90, 180 or 270 degrees clockwise) and leaves it as a grey
     * ARGB image in result. Returns 0, or -1 when the area is empty or the frame too short.
     */
    public static int ProcessImagePreview(byte[] data, int width, int height, int[] positions, Result result) {
        int[] box = bounds(positions, width, height);
        int cw = box[2] - box[0];
        int ch = box[3] - box[1];
        if (cw <= 0 || ch <= 0 || data.length < width * height) {
            return -1;
        }
        int angle = ((result.rotateAngle % 360) + 360) % 360;
        boolean turned = angle == 90 || angle == 270;
        int nw = turned ? ch : cw;
        int nh = turned ? cw : ch;
        byte[] image = new byte[nw * nh * 4];
        for (int oy = 0; oy < nh; oy++) {
            for (int ox = 0; ox < nw; ox++) {
                int sx;
                int sy;
                if (angle == 90) {
                    sx = oy;
                    sy = ch - 1 - ox;
                } else if (angle == 180) {
                    sx = cw - 1 - ox;
                    sy = ch - 1 - oy;
                } else if (angle == 270) {
                    sx = cw - 1 - oy;
                    sy = ox;
                } else {
                    sx = ox;
                    sy = oy;
                }
                byte y = data[(box[1] + sy) * width + box[0] + sx];
                int p = (oy * nw + ox) * 4;
                image[p] = y;
                image[p + 1] = y;
                image[p + 2] = y;
                image[p + 3] = (byte) 0xFF;
            }
        }
        result.newWidth = nw;
        result.newHeight = nh;
        result.processedImage = image;
        return 0;
    }

    /**
     * The engine has no bank name table here, so no institution is known.
     */
    public static String[] GetInstNameCn(String cardNumber) {
        return null;
    }

    public static void ReleaseMemory() {
        lastBorder = null;
    }

    /**
     * The fields of the frame's CARD line: number, holder, valid thru, type (null if not given);
     * null if the frame carries no card.
     */
    private static String[] readCard(byte[] data) {
        if (data == null) {
            return null;
        }
        int end = 0;
        while (end < data.length && end < 1024 && data[end] != '\n') {
            end++;
        }
        if (end == data.length || end == 1024) {
            return null;
        }
        String line = new String(data, 0, end, Charset.forName("UTF-8"));
        if (!line.startsWith("CARD ")) {
            return null;
        }
        String[] card = {null, "", "", null};
        for (String field : line.substring(5).split(";")) {
            int eq = field.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = field.substring(0, eq).trim();
            String value = field.substring(eq + 1).trim();
            if (key.equals("number")) {
                card[0] = value;
            } else if (key.equals("holder")) {
                card[1] = value;
            } else if (key.equals("valid")) {
                card[2] = value;
            } else if (key.equals("type")) {
                card[3] = value;
            }
        }
        return card[0] == null || card[0].isEmpty() ? null : card;
    }

    /** The card network, from the number's prefix. */
    private static int cardType(String digits) {
        int two = prefix(digits, 2);
        int three = prefix(digits, 3);
        int four = prefix(digits, 4);
        if (digits.startsWith("4")) {
            return CARD_VISA;
        } else if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720)) {
            return CARD_MASTER;
        } else if (two == 34 || two == 37) {
            return CARD_AMEX;
        } else if ((three >= 300 && three <= 305) || two == 36 || two == 38 || two == 39) {
            return CARD_DINERS;
        } else if (four == 6011 || two == 65 || (three >= 644 && three <= 649)) {
            return CARD_DISCOVER;
        } else if (four >= 3528 && four <= 3589) {
            return CARD_JCB;
        } else if (two == 62) {
            return CARD_CHINA_UNIONPAY;
        } else if (two == 50 || (two >= 56 && two <= 58) || two == 63 || two == 67) {
            return CARD_MAESTRO;
        }
        return CARD_UNKNOWN;
    }

    /** The first n digits as a number, or -1 if the number is shorter or not digits. */
    private static int prefix(String digits, int n) {
        try {
            return digits.length() < n ? -1 : Integer.parseInt(digits.substring(0, n));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The bounding box {left, top, right, bottom} of four x,y corners, clipped to the frame. */
    private static int[] bounds(int[] points, int width, int height) {
        int l = Integer.MAX_VALUE;
        int t = Integer.MAX_VALUE;
        int r = Integer.MIN_VALUE;
        int b = Integer.MIN_VALUE;
        for (int i = 0; i < 8; i += 2) {
            l = Math.min(l, points[i]);
            r = Math.max(r, points[i]);
            t = Math.min(t, points[i + 1]);
            b = Math.max(b, points[i + 1]);
        }
        return new int[] {Math.max(0, l), Math.max(0, t), Math.min(width, r), Math.min(height, b)};
    }
}
