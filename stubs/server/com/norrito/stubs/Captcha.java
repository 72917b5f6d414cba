package com.norrito.stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * A plain stand-in for a sign-in captcha service: a random 4-digit answer drawn as jittered
 * seven-segment strokes into a small PNG. Pixels are set directly, so no fonts or display are needed.
 */
public final class Captcha {
    private static final int WIDTH = 132;
    private static final int HEIGHT = 48;
    // Segments a-g as {x1, y1, x2, y2} on a 0..2 by 0..4 grid (scaled later).
    private static final int[][] SEGMENTS = {
        {0, 0, 2, 0}, {2, 0, 2, 2}, {2, 2, 2, 4}, {0, 4, 2, 4}, {0, 2, 0, 4}, {0, 0, 0, 2}, {0, 2, 2, 2}};
    // Which segments light up for each digit, as bits a=1 ... g=64.
    private static final int[] DIGITS = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};

    public record Challenge(String answer, byte[] png) {}

    private Captcha() {}

    public static Challenge create(Random random) {
        // The first digit is never 0, so the answer reads the same as a number.
        String answer = String.valueOf(1000 + random.nextInt(9000));
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) image.setRGB(x, y, 0xf4f1ea - random.nextInt(0x0a) * 0x010101);
        }
        for (int i = 0; i < 3; i++) {
            line(image, random.nextInt(WIDTH), random.nextInt(HEIGHT), random.nextInt(WIDTH), random.nextInt(HEIGHT),
                    0xbbbbbb, 1);
        }
        for (int d = 0; d < answer.length(); d++) {
            int left = 14 + d * 30 + random.nextInt(5);
            int top = 6 + random.nextInt(5);
            int color = (random.nextInt(0x60) << 16) | (random.nextInt(0x60) << 8) | random.nextInt(0x90);
            int bits = DIGITS[answer.charAt(d) - '0'];
            for (int s = 0; s < SEGMENTS.length; s++) {
                if ((bits & (1 << s)) == 0) continue;
                int[] seg = SEGMENTS[s];
                line(image, left + seg[0] * 9 + jitter(random), top + seg[1] * 8 + jitter(random),
                        left + seg[2] * 9 + jitter(random), top + seg[3] * 8 + jitter(random), color, 3);
            }
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return new Challenge(answer, out.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static int jitter(Random random) {
        return random.nextInt(5) - 2;
    }

    /** Draws a line of the given thickness by stamping small squares along it. */
    private static void line(BufferedImage image, int x1, int y1, int x2, int y2, int color, int width) {
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)) + 1;
        for (int i = 0; i <= steps; i++) {
            int x = x1 + (x2 - x1) * i / steps;
            int y = y1 + (y2 - y1) * i / steps;
            for (int dy = 0; dy < width; dy++) {
                for (int dx = 0; dx < width; dx++) {
                    int px = x + dx - width / 2, py = y + dy - width / 2;
                    if (px >= 0 && py >= 0 && px < WIDTH && py < HEIGHT) image.setRGB(px, py, color);
                }
            }
        }
    }
}
