/*
 * Runs a vertical, scrolling list of rows, each with a status icon chosen by a flag, a text label
 * and three star sprites filled according to a count. addItem appends rows and lays out the
 * columns, using the first item to size them. update is meant to be called once per frame. It
 * moves the selection from keys, with auto-repeat, and scrolls to keep it in view. It also drags
 * and flicks the list by pointer with friction, and sets finished on a confirm key or a tap. paint
 * draws the visible rows with the selected one highlighted. Up and down moves also step
 * CircuitBoard.selectedCell.
 */
package com.renrolia.circuit;

import unnamed.WrappedGraphics;

public final class ScrollList {
    private int left, top, width, height;
    private int scrollY = 0;
    private int scrollVelocity = 0;
    private int dragStartY;
    private int lastPointerY;
    private int contentHeight = 0;
    private int selectedIndex = 0;
    /**
     * Twice the height of font 0. With a 9-pixel font, rowHeight is 18 and rowPadding is 18 >> 4 =
     * 1.
     */
    private final int baseSize = TextDraw.fontHeights[0] + TextDraw.fontHeights[0];
    private final int rowHeight = baseSize + (baseSize % 2);
    private final int rowPadding = rowHeight >> 4;
    /**
     * Per-item arrays hold at most 20 items. The layout arrays below have 60 slots; unused slots
     * keep zero height and width.
     */
    private String labels[] = new String[20];
    private int itemCount;
    private int slotCount;
    private boolean flags[] = new boolean[20];
    private int stars[] = new int[20];
    private int heights[] = new int[20];
    private int yPositions[] = new int[60];
    private int itemHeights[] = new int[60];
    private int itemWidths[] = new int[60];
    private int iconOffsetX;
    private int labelOffsetX;
    private int starOffsetX;
    private int iconWidth;
    private int labelWidth;
    private int starsWidth;
    private int selectedFont;
    private int normalFont;
    private boolean wasPressed;
    private boolean scrollingUp;
    private boolean scrollingDown;
    private int frameCounter;
    public boolean finished;
    /**
     * Auto-scroll speeds up by 2 each frame, to at most 16 pixels per frame.
     */
    private static int maxVelocity = Math.max(16, 10);
    private static int velocityStep = Math.min(4, 2);

    /**
     * The last two arguments are not stored. The two colours are the colour arguments passed to
     * TextDraw.drawString for the selected label and the other labels.
     */
    public ScrollList(int left, int top, int width, int height, int unusedA, int unusedB) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        // The selected label uses font 1 and the others use font 0.
        this.selectedFont = 1;
        this.normalFont = 0;
        for (int i = 0; i < 20; i++) {
            this.heights[i] = 0;
            this.labels[i] = null;
        }
        for (int i = 0; i < 60; i++) {
            this.yPositions[i] = 0;
            this.itemHeights[i] = 0;
            this.itemWidths[i] = 0;
        }
    }

    public final void addItem(boolean flag, String label, int starCount) {
        // Each row starts one padding below the end of the content so far. With rowHeight 18 and
        // padding 1, row 0 starts at 1 and row 1 at 20, since each row takes 19.
        int y = this.rowPadding + this.contentHeight;
        int rowH = this.rowHeight;

        // Store item data
        this.labels[this.itemCount] = label;
        this.flags[this.itemCount] = flag;
        this.stars[this.itemCount] = starCount;

        // Calculate row height and spacing
        this.heights[this.itemCount] = this.rowHeight + this.rowPadding;
        this.contentHeight += this.heights[this.itemCount];

        // Calculate bounds for this slot
        this.yPositions[this.slotCount] = y;
        this.itemHeights[this.slotCount] = rowH;
        this.itemWidths[this.slotCount] = this.width;

        this.slotCount++;
        this.itemCount++;

        // Calculate layout offsets and column widths from first item
        if (this.itemCount == 1) {

            // Measure components
            this.iconWidth   = SpriteSheet.frameSizes[SpriteSheet.iconFrames[0]][3];
            // Only the first label is measured, plus the width of one "0". Later labels do not
            // change the column widths.
            this.labelWidth  = TextDraw.stringWidth(0, new StringBuffer().append(label).append("0").toString());
            this.starsWidth  = SpriteSheet.frameSizes[SpriteSheet.iconFrames[2]][3] * 3;  // three stars

            // Distribute extra space among the columns
            int extra = (this.itemWidths[this.slotCount - 1] - (this.iconWidth + this.labelWidth + this.starsWidth)) / 4;
            this.iconWidth   += extra + (extra >> 1);
            this.labelWidth  += extra - (extra >> 1);
            this.starsWidth  += extra + (extra >> 1);

            // Cumulative positions
            this.iconOffsetX  = (this.iconWidth >> 1) + (extra >> 1);
            this.labelOffsetX = this.iconWidth + (this.labelWidth >> 1) + (extra >> 1);
            this.starOffsetX  = this.iconWidth + this.labelWidth + (this.starsWidth >> 1)
                                - SpriteSheet.frameSizes[SpriteSheet.iconFrames[2]][3] + (extra >> 1);
        }
    }

    public final void paint(WrappedGraphics buffer, int unused) {
        buffer.setClip(0, this.top + 1, 176, this.height);
        int y = this.top + this.scrollY;

        for (int row = 0; row < this.itemCount; row++) {
            // Draws only rows whose span may overlap the list area; y still advances past the
            // others.
            if (y >= this.top - this.heights[row] && y < this.top + this.height) {
                int itemHeight = this.heights[row];
                int originX = this.left;
                String label = this.labels[row];
                boolean flagged = this.flags[row];
                int index = row;
                WrappedGraphics buf = buffer;
                ScrollList list = this;
                int textY = y + list.rowPadding;
                int rowH = list.rowHeight;

                // Clip to the list area
                buf.setClip(list.left, list.top, list.width, list.height);

                // Highlight the selected item
                if (list.top + list.scrollY + list.yPositions[list.selectedIndex] == textY) {
                    buf.setColor(-15642784);
                    buf.fillRect(list.left, list.top + list.scrollY + list.yPositions[list.selectedIndex],
                             list.itemWidths[list.selectedIndex], itemHeight);
                }

                // Only draw items that are at least partially on-screen
                if (textY + ((rowH - list.rowPadding) >> 1) > list.top &&
                    textY + ((rowH - list.rowPadding) >> 1) < list.top + list.height) {

                    // Draw status icon
                    SpriteSheet.drawSprite(SpriteSheet.iconFrames[flagged ? 1 : 0],
                        originX + list.iconOffsetX,
                        textY + ((rowH - list.rowPadding) >> 1),
                        0);

                    // Draw star rating
                    int starX = originX + list.starOffsetX;
                    for (int s = 0; s < 3; s++) {
                        // Frame 3 is drawn for the first stars[index] positions and frame 2 for
                        // the rest, so a count of 2 shows two of frame 3 and one of frame 2.
                        SpriteSheet.drawSprite(SpriteSheet.iconFrames[list.stars[index] > s ? 3 : 2],
                            starX,
                            textY + ((rowH - list.rowPadding) >> 1),
                            0);
                        starX += SpriteSheet.frameSizes[SpriteSheet.iconFrames[2]][3];
                    }

                    // Draw item label (selected items use a different font)
                    TextDraw.drawString(buf,
                        (index == list.selectedIndex ? list.selectedFont : list.normalFont),
                        label,
                        originX + list.labelOffsetX,
                        textY + ((rowH - list.rowPadding) >> 1),
                        3,
                        -1);

                    // Reset clip to full screen
                    buf.setClip(0, 0, 176, 204);
                }
            }
            y += this.heights[row];
        }

        buffer.setClip(0, 0, 240, 320);
    }

    public final void update() {
        // Key indices 1 or 18 move down. The move happens on the first frame of a hold and then
        // every 7 frames while held.
        if (CircuitCanvas.takeKey((byte) 1, false) ||
            CircuitCanvas.takeKey((byte)18, false)) {
            // Down pressed
            if (this.frameCounter == 0) {
                // Move selection down
                this.selectedIndex = (this.selectedIndex + this.slotCount + 1) % this.slotCount;
                this.scrollingDown = true;

                // Move the menu cursor down unless it is near the bottom
                if (CircuitBoard.firstRowY + CircuitBoard.selectedCell * CircuitBoard.rowHeight <= 132) {
                    CircuitBoard.selectedCell++;
                }
            }
            this.frameCounter++;
            if (this.frameCounter == 7) {
                this.frameCounter = 0;
            }
        } else if (CircuitCanvas.takeKey((byte) 0, false) ||
                   CircuitCanvas.takeKey((byte)12, false)) {
            // Up pressed
            if (this.frameCounter == 0) {
                // Move selection up
                this.selectedIndex = (this.selectedIndex + this.slotCount - 1) % this.slotCount;
                this.scrollingUp = true;

                // Move the menu cursor up unless it is near the top
                if (CircuitBoard.firstRowY + CircuitBoard.selectedCell * CircuitBoard.rowHeight > 44) {
                    CircuitBoard.selectedCell--;
                }
            }
            this.frameCounter++;
            if (this.frameCounter == 7) {
                this.frameCounter = 0;
            }
        } else {
            this.frameCounter = 0;
        }

        // Auto-scroll to keep selected item visible
        if (this.scrollingDown || this.scrollingUp) {
            // A positive velocity lowers scrollY and so reveals lower rows. Velocity builds up
            // toward the selected row until it is fully inside the area.
            if (this.scrollY + this.yPositions[this.selectedIndex] + this.itemHeights[this.selectedIndex] > this.height) {
                // Scroll down if item is below visible area
                if (this.scrollVelocity < maxVelocity) {
                    this.scrollVelocity += velocityStep;
                }
            } else if (this.scrollY + this.yPositions[this.selectedIndex] < 0) {
                // Scroll up if item is above visible area
                if (this.scrollVelocity > -maxVelocity) {
                    this.scrollVelocity -= velocityStep;
                }
            } else {
                // Item is visible, stop auto-scrolling
                this.scrollingDown = false;
                this.scrollingUp = false;
            }
        }

        // Any pointer hold inside the list stops auto-scroll and key repeat.
        if (CircuitCanvas.pointerInRect(this.left, this.top, this.left + this.width, this.top + this.height, false, true)) {
            this.scrollingDown = false;
            this.scrollingUp = false;
            this.frameCounter = 0;

            if (!this.wasPressed) {
                this.scrollVelocity = 0;
                this.dragStartY = CircuitCanvas.pointerY[0];
                this.lastPointerY = CircuitCanvas.pointerY[0];

                // Check if a list item was clicked
                for (int index = 0; index < 60; index++) {
                    if (CircuitCanvas.pointerY[0] > this.top + this.scrollY + this.yPositions[index] &&
                        CircuitCanvas.pointerY[0] < this.top + this.scrollY + this.yPositions[index] + this.itemHeights[index] &&
                        CircuitCanvas.pointerX[0] > this.left &&
                        CircuitCanvas.pointerX[0] < this.left + this.itemWidths[index]) {

                        // Select the clicked item
                        this.selectedIndex = index;
                        break;
                    }
                }
            }

            if (CircuitCanvas.pointerDownY != CircuitCanvas.pointerY) {
                if (this.scrollY == -(this.contentHeight - this.height) && CircuitCanvas.pointerDownY[0] > CircuitCanvas.pointerY[0] ||
                    this.scrollY == 0 && CircuitCanvas.pointerDownY[0] < CircuitCanvas.pointerY[0]) {

                    // At either end of the scroll range, dragging further selects by position
                    // instead. For pointer y 100, a first row at 1, height 18 and scrollY 0, this
                    // gives (100 - 1 - 18) / 18 - 1 = 3.
                    int newIndex = (CircuitCanvas.pointerY[0] - this.yPositions[0] - this.itemHeights[0] - this.scrollY) / this.itemHeights[0] - 1;
                    if (newIndex != this.selectedIndex) {
                        this.selectedIndex = newIndex;
                        CircuitCanvas.pointerDownY[0] = CircuitCanvas.pointerY[0];
                    }
                } else {
                    // Moves the list by the pointer movement since the last frame, then makes the
                    // current point the new reference.
                    this.scrollY += (CircuitCanvas.pointerY[0] - CircuitCanvas.pointerDownY[0]);
                    CircuitCanvas.pointerDownY[0] = CircuitCanvas.pointerY[0];
                }
            }

            if (this.lastPointerY != CircuitCanvas.pointerY[0]) {
                // Shifts bind weaker than addition, so this is the average of the old and new y.
                // It smooths the value used for the flick speed.
                this.lastPointerY = this.lastPointerY + CircuitCanvas.pointerY[0] >> 1;
            }
            this.wasPressed = true;

        } else if (this.wasPressed) {
            // Moving less than a quarter of the first row's height between press and release
            // counts as a tap, which confirms the selection.
            if (Math.abs(this.dragStartY - CircuitCanvas.pointerY[0]) < this.itemHeights[0] >> 2) {
                this.finished = true;  // tiny drag => treat as a tap
                this.wasPressed = false;
            } else {
                // A longer drag leaves a flick velocity equal to the smoothed last movement.
                this.scrollVelocity += this.lastPointerY - CircuitCanvas.pointerY[0];
                this.wasPressed = false;
            }
        }

        if (this.scrollVelocity > 0) {
            // Friction cuts the speed by one twelfth plus one, capped at 10. For example, 16 drops
            // to 14.
            this.scrollVelocity -= Math.min(10, this.scrollVelocity / 12 + 1);
        } else if (this.scrollVelocity < 0) {
            this.scrollVelocity += Math.min(10, -this.scrollVelocity / 12 + 1);
        }

        this.scrollY -= this.scrollVelocity;

        if (this.scrollY < -(this.contentHeight - this.height)) {
            this.scrollY = -(this.contentHeight - this.height);
        }
        // Checked after the bottom limit, so a list shorter than its area rests at the top.
        if (this.scrollY > 0) {
            this.scrollY = 0;
        }

        // The drag-select formula can yield an index past either end.
        if (this.selectedIndex < 0) {
            this.selectedIndex = 0;
        } else if (this.selectedIndex >= this.slotCount) {
            this.selectedIndex = this.slotCount - 1;
        }

        // Key indices 4, 15 and 5, or soft button 0, confirm. The keys are consumed so that one
        // press confirms once.
        if (CircuitCanvas.takeKey((byte) 4, true)  ||
            CircuitCanvas.takeKey((byte)15, true)  ||
            CircuitCanvas.takeKey((byte) 5, true) ||
            CircuitCanvas.consumeButton(0)) {
            this.finished = true;
        }
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }
}
