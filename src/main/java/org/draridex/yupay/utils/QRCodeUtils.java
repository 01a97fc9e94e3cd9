package org.draridex.yupay.utils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * 二维码工具类（zxing）
 */
public class QRCodeUtils {

    /**
     * One line per row of modules, quiet zone included: dark modules are blackChar, light ones
     * the same number of characters, a space for each ASCII character of blackChar and a
     * full-width space (U+3000) for any other, so lines stay aligned in chat.
     */
    public static String generateAsciiQRCode(String content, int size, String blackChar) {
        BitMatrix matrix = encode(content, size);
        StringBuilder light = new StringBuilder();
        for (char c : blackChar.toCharArray()) {
            // Each ASCII character of blackChar becomes a space and any other character U+3000, so
            // "██" gives two full-width spaces.
            light.append(c < 128 ? ' ' : '\u3000');
        }
        StringBuilder sb = new StringBuilder();
        for (int y = 0; y < matrix.getHeight(); y++) {
            // Rows are joined by newlines, with none after the last row.
            if (y > 0) {
                sb.append('\n');
            }
            for (int x = 0; x < matrix.getWidth(); x++) {
                // One blackChar per matrix cell; when size exceeds the code's own width, the
                // matrix is size wide, so a large size gives long lines.
                sb.append(matrix.get(x, y) ? blackChar : light);
            }
        }
        return sb.toString();
    }

    /**
     * The QR code of content over size×size cells; zxing grows it to the code's own size (with
     * its quiet zone) when size is smaller.
     */
    static BitMatrix encode(String content, int size) {
        try {
            // WriterException is rethrown unchecked, with the original as the cause.
            return new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size);
        } catch (WriterException e) {
            throw new IllegalArgumentException("二维码生成失败: " + e.getMessage(), e);
        }
    }
}
