// SpriteSheet: the images by id (/<id>.png, loaded and dropped per screen, with the progress the
// loading bar shows), the frame table and the named lists of frame ids, drawing a frame onto
// CircuitCanvas.screen, and the plain effects: particles, lightning flyers and bands, fades,
// spirals, sparkles, tiled backdrops and glows.
package com.renrolia.circuit;

import java.util.Random;

import unnamed.BitmapImage;
import unnamed.WrappedGraphics;

public final class SpriteSheet {

    /**
     * Images by id; null while not loaded.
     */
    static BitmapImage[] sprites = new BitmapImage[34];
    /**
     * Ids asked for since the last clearSprites; setSpritesReady loads them and drops the rest.
     */
    private static boolean[] wanted = new boolean[34];

    /**
     * True while setSpritesReady loads with the bar shown; CircuitCanvas.paint then draws the bar.
     */
    static volatile boolean loading;
    static int loadTicks;
    static int loadedCount;
    static int totalCount = 1;

    /**
     * One turn in 512 steps, sine scaled by 65536; index + 128 reads the cosine.
     */
    static int[] sineTable = new int[512];
    static Random random = new Random();

    /**
     * One row per frame id: {image id, x, y, width, height, anchor x, anchor y}. The frame's
     * rectangle in its image is x, y, width, height, and drawSprite puts the anchor point on the
     * point it is given.
     */
    static final short[][] frameSizes = {
        {12, 0, 0, 200, 260, 100, 130},   // 0 level list frame
        {12, 200, 0, 48, 48, 0, 0},       // 1 top-left corner, under the list
        {12, 200, 48, 48, 48, 0, 0},      // 2 top-left corner, over the list
        {12, 200, 96, 48, 48, 48, 48},    // 3 bottom-right corner
        {12, 200, 144, 48, 48, 48, 48},   // 4 bottom-right corner, over the list
        {7, 0, 0, 60, 30, 0, 30},         // 5 left soft-key panel, anchored bottom-left
        {7, 60, 0, 60, 30, 60, 30},       // 6 right soft-key panel, anchored bottom-right
        {7, 120, 0, 54, 20, 0, 0},        // 7..14 soft-key labels, pressed then released
        {7, 120, 20, 54, 20, 0, 0},
        {7, 120, 40, 54, 20, 0, 0},
        {7, 120, 60, 54, 20, 0, 0},
        {7, 120, 80, 54, 20, 0, 0},
        {7, 120, 100, 54, 20, 0, 0},
        {7, 120, 120, 54, 20, 0, 0},
        {7, 120, 140, 54, 20, 0, 0},
        {7, 0, 30, 56, 32, 59, 0},        // 15 right touch button; its size is the touch zone
        {7, 0, 62, 56, 32, 0, 0},         // 16 left touch button, erase mode
        {7, 0, 94, 56, 32, 0, 0},         // 17 left touch button, draw mode
        {23, 0, 0, 8, 8, 4, 4},           // 18..21 spark frames
        {23, 8, 0, 12, 12, 6, 6},
        {23, 20, 0, 16, 16, 8, 8},
        {23, 36, 0, 20, 20, 10, 10},
        {6, 0, 0, 16, 16, 8, 8},          // 22 locked
        {6, 16, 0, 16, 16, 8, 8},         // 23 unlocked
        {6, 32, 0, 16, 16, 8, 8},         // 24 empty star
        {6, 48, 0, 16, 16, 8, 8},         // 25 full star
        {3, 0, 12, 12, 12, 6, 6},         // 26 board socket; y 12 is its size, which [2] stands for
        {3, 0, 0, 8, 8, 4, 4},            // 27 wire node
        {3, 12, 0, 18, 18, 9, 9},         // 28..30 obstacles
        {3, 30, 0, 18, 18, 9, 9},
        {3, 48, 0, 18, 18, 9, 9},
        {3, 66, 0, 12, 20, 0, 0},         // 31..33 erase cursor and its flash
        {3, 78, 0, 12, 20, 0, 0},
        {3, 90, 0, 12, 20, 0, 0},
        {11, 0, 0, 120, 30, 60, 15},      // 34..36 result banners, one per medal
        {11, 0, 30, 120, 30, 60, 15},
        {11, 0, 60, 120, 30, 60, 15},
        {18, 0, 0, 160, 60, 80, 30},      // 37 world list title
        {18, 0, 60, 160, 60, 80, 30},     // 38..42 lit worlds 1..5, laid over the title
        {18, 0, 120, 160, 60, 80, 30},
        {18, 0, 180, 160, 60, 80, 30},
        {18, 0, 240, 160, 60, 80, 30},
        {18, 0, 300, 160, 60, 80, 30},
        {8, 0, 0, 40, 40, 0, 0},          // 43..46 tutorial keys
        {8, 40, 0, 40, 40, 0, 0},
        {8, 80, 0, 40, 40, 0, 0},
        {8, 120, 0, 40, 40, 0, 0},
        {5, 0, 0, 8, 8, 4, 4},            // 47 not used
        {4, 0, 0, 46, 36, 0, 36},         // 48..50 rating dials, anchored bottom-left
        {4, 46, 0, 46, 36, 0, 36},
        {4, 92, 0, 46, 36, 0, 36},
        {19, 0, 0, 200, 80, 100, 40},     // 51..54 title and level-clear banner
        {19, 0, 80, 200, 80, 100, 40},
        {19, 0, 160, 200, 80, 100, 40},
        {19, 0, 240, 200, 80, 100, 40},
        {9, 0, 0, 40, 24, 0, 0},          // 55..58 tutorial key hints
        {9, 40, 0, 40, 24, 0, 0},
        {9, 80, 0, 40, 24, 0, 0},
        {9, 120, 0, 40, 24, 0, 0},
        {20, 0, 0, 40, 40, 20, 20},       // 59..64 world emblems
        {20, 40, 0, 40, 40, 20, 20},
        {20, 80, 0, 40, 40, 20, 20},
        {20, 120, 0, 40, 40, 20, 20},
        {20, 160, 0, 40, 40, 20, 20},
        {20, 200, 0, 40, 40, 20, 20},
        {21, 0, 0, 40, 40, 20, 20},       // 65..70 world emblems, lit
        {21, 40, 0, 40, 40, 20, 20},
        {21, 80, 0, 40, 40, 20, 20},
        {21, 120, 0, 40, 40, 20, 20},
        {21, 160, 0, 40, 40, 20, 20},
        {21, 200, 0, 40, 40, 20, 20},
    };

    /** Soft-key panels: left, right. */
    static final byte[] softKeyFrames = {5, 6};
    /** Result banners for 1, 2 and 3 medals. */
    static final byte[] spriteIds = {34, 35, 36};
    /** Board socket, wire node. */
    static final byte[] boardFrames = {26, 27};
    /** Locked, unlocked, empty star, full star. */
    static final byte[] iconFrames = {22, 23, 24, 25};
    static final byte[] frameSelect = {0, 1, 2};
    /** Level list frame and its four corners. */
    static final byte[] menuFrames = {0, 1, 2, 3, 4};
    /** World list title, then the lit world 1..5 over it. */
    static final byte[] worldTitleFrames = {37, 38, 39, 40, 41, 42};
    /** Tutorial keys (up, down, right, left) and the hints above them. */
    static final byte[] keySprites = {43, 44, 45, 46};
    static final byte[] keyHintSprites = {55, 56, 57, 58};
    static final byte[] obstacleSprites = {28, 29, 30};
    static final byte[] markerSprites = {31, 32, 33};
    static final byte[] ratingSprites = {48, 49, 50};
    static final byte[] titleFrames = {51};
    /** World emblems on the world-complete wheel, and the lit ones. */
    static final byte[] stageSprites = {59, 60, 61, 62, 63, 64};
    static final byte[] altStageSprites = {65, 66, 67, 68, 69, 70};

    // Particles, one row each: x, y, vx, vy, ax, ay, width, height, frames left (-1 until it
    // leaves the screen), colour, group, kind.
    private static final int P_X = 0, P_Y = 1, P_VX = 2, P_VY = 3, P_AX = 4, P_AY = 5, P_W = 6,
            P_H = 7, P_LIFE = 8, P_COLOUR = 9, P_GROUP = 10, P_KIND = 11;
    /** A box that moves and falls; a streak that moves; a streak that zooms out from the centre. */
    private static final int KIND_BOX = 0, KIND_STREAK = 1, KIND_ZOOM = 2;
    private static final int[][] particles = new int[128][12];
    private static final boolean[] particleUsed = new boolean[128];

    // Lightning flyers: from x, from y, to x, to y, drift x, drift y, size, flicker (1 or 0), life.
    private static final int[][] flyers = new int[8][9];
    private static final long[] flyerStart = new long[8];
    private static final boolean[] flyerUsed = new boolean[8];

    static {
        for (int i = 0; i < 512; i++) {
            sineTable[i] = (int) (Math.sin(i * Math.PI / 256.0) * 65536.0);
        }
    }

    /**
     * Called once by CircuitCanvas's constructor: no images, no effects, nothing loading.
     */
    static void init() {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
            wanted[i] = false;
        }
        loading = false;
        loadTicks = 0;
        loadedCount = 0;
        totalCount = 1;
        resetEffects();
    }

    /**
     * Starts a new list of the images a screen needs.
     */
    static void clearSprites() {
        for (int i = 0; i < wanted.length; i++) {
            wanted[i] = false;
        }
    }

    static void loadSprite(int id) {
        wanted[id] = true;
    }

    /**
     * Drops the images not asked for since clearSprites and loads those asked for and missing.
     * With showBar the loading bar is painted after each image.
     */
    static void setSpritesReady(boolean showBar) {
        int missing = 0;
        for (int i = 0; i < sprites.length; i++) {
            if (!wanted[i]) {
                sprites[i] = null;
            } else if (sprites[i] == null) {
                missing++;
            }
        }
        System.gc();
        loadedCount = 0;
        totalCount = missing > 0 ? missing : 1;
        loadTicks = 0;
        loading = showBar && missing > 0;
        repaintNow();
        for (int i = 0; i < sprites.length; i++) {
            if (wanted[i] && sprites[i] == null) {
                try {
                    sprites[i] = BitmapImage.load(new StringBuffer().append('/').append(i).append(".png").toString());
                } catch (Exception ex) {
                    System.out.println("Missing image " + i);
                }
                loadedCount++;
                repaintNow();
            }
        }
        loading = false;
    }

    private static void repaintNow() {
        if (loading && CircuitCanvas.instance != null) {
            CircuitCanvas.instance.repaint();
            CircuitCanvas.instance.serviceRepaints();
        }
    }

    /**
     * Draws frame id with its anchor point at x, y; transform is a MIDP Sprite transform.
     */
    static void drawSprite(int id, int x, int y, int transform) {
        short[] frame = frameSizes[id];
        BitmapImage image = sprites[frame[0]];
        if (image == null) {
            return;
        }
        CircuitCanvas.screen.drawRegion(image, frame[1], frame[2], frame[3], frame[4], transform, x - frame[5], y - frame[6], 0);
    }

    /**
     * The menus' plain background.
     */
    static void drawBackground(WrappedGraphics g) {
        g.setClip(0, 0, 240, 320);
        if (sprites[1] != null) {
            g.drawImage(sprites[1], 0, 0, 0);
        } else {
            g.setColor(0xFF182848);
            g.fillRect(0, 0, 240, 320);
        }
    }

    // ---------------------------------------------------------------- particles

    /**
     * A box particle: position and speed in 8.8 pixels, acceleration per frame, size in pixels,
     * life in frames.
     */
    static void spawnParticle(int x, int y, int vx, int vy, int ax, int ay, int width, int height, byte life, int colour, byte group) {
        addParticle(KIND_BOX, x, y, vx, vy, ax, ay, width, height, life, colour, group);
    }

    /**
     * A streak that lives until it leaves the screen. Group 0 moves at vx, vy (8.8 pixels per
     * frame) from x, y (8.8 pixels). Group 1 flies out from the screen centre: x, y are its offset
     * from (120, 160) in 16.16 pixels, and the offset grows by vx / 65536 and vy / 65536 of itself
     * each frame.
     */
    static void spawnParticle(int x, int y, int vx, int vy, byte group, int colour) {
        addParticle(group == 1 ? KIND_ZOOM : KIND_STREAK, x, y, vx, vy, 0, 0, 1, 1, -1, colour, group);
    }

    private static void addParticle(int kind, int x, int y, int vx, int vy, int ax, int ay, int width, int height, int life, int colour, int group) {
        for (int i = 0; i < particles.length; i++) {
            if (!particleUsed[i]) {
                int[] p = particles[i];
                p[P_X] = x;
                p[P_Y] = y;
                p[P_VX] = vx;
                p[P_VY] = vy;
                p[P_AX] = ax;
                p[P_AY] = ay;
                p[P_W] = width;
                p[P_H] = height;
                p[P_LIFE] = life;
                p[P_COLOUR] = colour;
                p[P_GROUP] = group;
                p[P_KIND] = kind;
                particleUsed[i] = true;
                return;
            }
        }
    }

    /**
     * Draws the particles of one group, and with update moves them one frame on.
     */
    static void drawParticles(WrappedGraphics g, int group, boolean update) {
        for (int i = 0; i < particles.length; i++) {
            if (particleUsed[i] && particles[i][P_GROUP] == group) {
                drawParticle(g, i, update);
            }
        }
        g.setAlpha(255);
    }

    static void clearParticles(int group) {
        for (int i = 0; i < particles.length; i++) {
            if (particles[i][P_GROUP] == group) {
                particleUsed[i] = false;
            }
        }
    }

    /**
     * Drops every particle.
     */
    static void resetParticles() {
        for (int i = 0; i < particles.length; i++) {
            particleUsed[i] = false;
        }
    }

    /**
     * Drops every particle and flyer.
     */
    static void resetEffects() {
        resetParticles();
        for (int i = 0; i < flyers.length; i++) {
            flyerUsed[i] = false;
        }
    }

    /**
     * Draws every particle and flyer, and with update moves the particles one frame on.
     */
    static void paint(WrappedGraphics g, boolean update) {
        for (int i = 0; i < particles.length; i++) {
            if (particleUsed[i]) {
                drawParticle(g, i, update);
            }
        }
        long now = System.currentTimeMillis();
        for (int i = 0; i < flyers.length; i++) {
            if (flyerUsed[i]) {
                int[] f = flyers[i];
                if (now - flyerStart[i] > f[8]) {
                    flyerUsed[i] = false;
                    continue;
                }
                int colour = f[7] != 0 && Math.abs(random.nextInt() % 10) < 2 ? -12796429 : -1;
                drawBand(g, f[0], f[1], f[2], f[3], Math.max(1, f[6] >> 1), 4, colour);
                if (update) {
                    f[2] += f[4];
                    f[3] += f[5];
                }
            }
        }
        g.setAlpha(255);
    }

    private static void drawParticle(WrappedGraphics g, int i, boolean update) {
        int[] p = particles[i];
        g.setColor(p[P_COLOUR] >>> 24 == 0 ? p[P_COLOUR] | 0xFF000000 : p[P_COLOUR]);
        int x;
        int y;
        if (p[P_KIND] == KIND_ZOOM) {
            x = 120 + (p[P_X] >> 16);
            y = 160 + (p[P_Y] >> 16);
            // the streak runs back toward the centre by one frame's growth
            g.drawLine(x, y, x - ((p[P_X] >> 8) * (p[P_VX] >> 8) >> 16), y - ((p[P_Y] >> 8) * (p[P_VY] >> 8) >> 16));
        } else if (p[P_KIND] == KIND_STREAK) {
            x = p[P_X] >> 8;
            y = p[P_Y] >> 8;
            g.drawLine(x, y, x - (p[P_VX] >> 8), y - (p[P_VY] >> 8));
        } else {
            x = p[P_X] >> 8;
            y = p[P_Y] >> 8;
            g.fillRect(x - (p[P_W] >> 1), y - (p[P_H] >> 1), p[P_W], p[P_H]);
        }
        if (!update) {
            return;
        }
        if (p[P_KIND] == KIND_ZOOM) {
            p[P_X] += (p[P_X] >> 8) * (p[P_VX] >> 8);
            p[P_Y] += (p[P_Y] >> 8) * (p[P_VY] >> 8);
            if (Math.abs(p[P_X] >> 16) > 160 || Math.abs(p[P_Y] >> 16) > 200 || (p[P_X] == 0 && p[P_Y] == 0)) {
                particleUsed[i] = false;
            }
            return;
        }
        p[P_X] += p[P_VX];
        p[P_Y] += p[P_VY];
        p[P_VX] += p[P_AX];
        p[P_VY] += p[P_AY];
        if (p[P_LIFE] > 0 && --p[P_LIFE] == 0) {
            particleUsed[i] = false;
        }
        x = p[P_X] >> 8;
        y = p[P_Y] >> 8;
        if (x < -40 || x > 280 || y < -40 || y > 360) {
            particleUsed[i] = false;
        }
    }

    // ---------------------------------------------------------------- lightning

    /**
     * A lightning flyer: a bolt from x1, y1 to x2, y2 whose end drifts by driftX, driftY each
     * frame, size pixels wide, flickering blue when flicker is set, for lifeMs milliseconds.
     * paint draws the live ones.
     */
    static void spawnFlyer(int x1, int y1, int x2, int y2, int driftX, int driftY, int size, boolean flicker, int lifeMs) {
        for (int i = 0; i < flyers.length; i++) {
            if (!flyerUsed[i]) {
                int[] f = flyers[i];
                f[0] = x1;
                f[1] = y1;
                f[2] = x2;
                f[3] = y2;
                f[4] = driftX;
                f[5] = driftY;
                f[6] = size;
                f[7] = flicker ? 1 : 0;
                f[8] = lifeMs;
                flyerStart[i] = System.currentTimeMillis();
                flyerUsed[i] = true;
                return;
            }
        }
    }

    /**
     * A lightning bolt from x1, y1 to x2, y2: segments pieces, each joint pushed sideways at
     * random, width lines thick, in colour.
     */
    static void drawBand(WrappedGraphics g, int x1, int y1, int x2, int y2, int width, int segments, int colour) {
        if (segments < 1) {
            segments = 1;
        }
        if (width < 1) {
            width = 1;
        }
        int dx = x2 - x1;
        int dy = y2 - y1;
        int length = Math.max(1, Math.max(Math.abs(dx), Math.abs(dy)));
        int jag = length / 8 + 1;
        boolean flat = Math.abs(dx) >= Math.abs(dy);
        g.setColor(colour >>> 24 == 0 ? colour | 0xFF000000 : colour);
        int px = x1;
        int py = y1;
        for (int i = 1; i <= segments; i++) {
            int nx = x1 + dx * i / segments;
            int ny = y1 + dy * i / segments;
            if (i < segments) {
                int side = random.nextInt() % jag;
                nx -= dy * side / length;
                ny += dx * side / length;
            }
            for (int w = -((width - 1) >> 1); w <= width >> 1; w++) {
                if (flat) {
                    g.drawLine(px, py + w, nx, ny + w);
                } else {
                    g.drawLine(px + w, py, nx + w, ny);
                }
            }
            px = nx;
            py = ny;
        }
    }

    // ---------------------------------------------------------------- screen effects

    /**
     * A white flash round cx, cy: a disc amount pixels in radius, amount (capped at 255) opaque.
     */
    static void drawFade(WrappedGraphics g, int cx, int cy, int amount) {
        if (amount <= 0) {
            return;
        }
        g.setColor(Math.min(255, amount) << 24 | 0xFFFFFF);
        fillDisc(g, cx, cy, amount, amount);
        g.setAlpha(255);
    }

    /**
     * Rays of the colours in turn, twisted into a spiral round cx, cy and turned by turn + offset
     * steps of 512 a turn, inside the rectangle x, y, w, h. The tile sizes are not used here.
     */
    static void drawSpiral(WrappedGraphics g, int[] colours, int cx, int cy, int offset, int tileW, int tileH, int x, int y, int w, int h, int turn) {
        g.saveClip();
        g.clipRect(x, y, w, h);
        int[] radii = {0, 30, 70, 130, 220, 400};
        int rays = 16;
        int step = 512 / rays;
        for (int ring = 0; ring < radii.length - 1; ring++) {
            int inner = radii[ring];
            int outer = radii[ring + 1];
            for (int ray = 0; ray < rays; ray++) {
                int a = turn + offset + ray * step;
                int a0 = a + ring * 12;
                int a1 = a + (ring + 1) * 12;
                g.setColor(colours[ray % colours.length] | 0xFF000000);
                int ix0 = cx + (inner * cos(a0) >> 16);
                int iy0 = cy + (inner * sin(a0) >> 16);
                int ix1 = cx + (inner * cos(a0 + step) >> 16);
                int iy1 = cy + (inner * sin(a0 + step) >> 16);
                int ox0 = cx + (outer * cos(a1) >> 16);
                int oy0 = cy + (outer * sin(a1) >> 16);
                int ox1 = cx + (outer * cos(a1 + step) >> 16);
                int oy1 = cy + (outer * sin(a1 + step) >> 16);
                g.fillTriangle(ix0, iy0, ox0, oy0, ox1, oy1);
                g.fillTriangle(ix0, iy0, ox1, oy1, ix1, iy1);
            }
        }
        g.restoreClip();
    }

    /**
     * Tiles of tileW by tileH in the colours in turn, laid so that one tile is centred on cx, cy
     * and shifted right by offset, inside the rectangle x, y, w, h. Each tile shows a square of
     * side size at its centre; at the tile's size or more the tiles cover the rectangle.
     */
    static void drawBackdrop(WrappedGraphics g, int[] colours, int cx, int cy, int offset, int tileW, int tileH, int x, int y, int w, int h, int size) {
        if (size <= 0 || tileW <= 0 || tileH <= 0) {
            return;
        }
        g.saveClip();
        g.clipRect(x, y, w, h);
        int left = cx + offset - (tileW >> 1);
        left -= ((left - x) / tileW + 1) * tileW;
        int top = cy - (tileH >> 1);
        top -= ((top - y) / tileH + 1) * tileH;
        int row = 0;
        for (int ty = top; ty < y + h; ty += tileH) {
            int col = 0;
            for (int tx = left; tx < x + w; tx += tileW) {
                g.setColor(colours[(row + col) % colours.length] | 0xFF000000);
                int sw = Math.min(size, tileW);
                int sh = Math.min(size, tileH);
                g.fillRect(tx + ((tileW - sw) >> 1), ty + ((tileH - sh) >> 1), sw, sh);
                col++;
            }
            row++;
        }
        g.restoreClip();
    }

    /**
     * A star of points points round x, y, between radii outer and inner, turned by angle steps
     * of 512 a turn.
     */
    static void drawSparkle(WrappedGraphics g, int x, int y, int outer, int inner, int points, int angle, int colour) {
        if (points < 2) {
            return;
        }
        g.setColor(colour >>> 24 == 0 ? colour | 0xFF000000 : colour);
        int step = 512 / points;
        for (int i = 0; i < points; i++) {
            int a = angle + i * step;
            int tipX = x + (outer * cos(a) >> 16);
            int tipY = y + (outer * sin(a) >> 16);
            int leftX = x + (inner * cos(a - (step >> 1)) >> 16);
            int leftY = y + (inner * sin(a - (step >> 1)) >> 16);
            int rightX = x + (inner * cos(a + (step >> 1)) >> 16);
            int rightY = y + (inner * sin(a + (step >> 1)) >> 16);
            g.fillTriangle(x, y, leftX, leftY, tipX, tipY);
            g.fillTriangle(x, y, tipX, tipY, rightX, rightY);
        }
        g.setAlpha(255);
    }

    /**
     * A glow of colour round cx, cy inside the rectangle x, y, w, h: rings discs, from half the
     * rectangle's larger side inward, fading from white at the rim to the full colour.
     */
    static void drawGlow(WrappedGraphics g, int colour, int cx, int cy, int rings, int x, int y, int w, int h) {
        if (rings < 1) {
            return;
        }
        g.saveClip();
        g.clipRect(x, y, w, h);
        int radius = Math.max(w, h) >> 1;
        for (int i = 0; i < rings; i++) {
            g.setColor(WrappedGraphics.blendColors(0xFFFFFFFF, colour | 0xFF000000, (i + 1) * 256 / rings) | 0xFF000000);
            int r = radius * (rings - i) / rings;
            fillDisc(g, cx, cy, r, r);
        }
        g.restoreClip();
        g.setAlpha(255);
    }

    private static void fillDisc(WrappedGraphics g, int cx, int cy, int rx, int ry) {
        int px = cx + rx;
        int py = cy;
        for (int a = 32; a <= 512; a += 32) {
            int nx = cx + (rx * cos(a) >> 16);
            int ny = cy + (ry * sin(a) >> 16);
            g.fillTriangle(cx, cy, px, py, nx, ny);
            px = nx;
            py = ny;
        }
    }

    private static int sin(int a) {
        return sineTable[a & 511];
    }

    private static int cos(int a) {
        return sineTable[(a + 128) & 511];
    }
}
