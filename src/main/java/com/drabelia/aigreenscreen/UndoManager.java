package com.drabelia.aigreenscreen;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;

/**
 * Undo history of the mask editor. Each step keeps a copy of the mask pixels inside a rectangle,
 * taken before they change. Restoring writes the copy back unblended into the mask pixmap and
 * into the mask texture.
 */
public class UndoManager {
    Pixmap maskPixmap;
    Texture maskTexture;

    /**
     * Saved patches, last step last. stepPositions holds the {x, y} each patch was taken at.
     */
    Array<Pixmap> steps = new Array<Pixmap>();
    Array<int[]> stepPositions = new Array<int[]>();

    public UndoManager(Pixmap maskPixmap, Texture maskTexture) {
        this.maskPixmap = maskPixmap;
        this.maskTexture = maskTexture;
    }

    /**
     * Saves the pixels of maskPixmap inside rect (pixmap pixels, y down). Must be called before
     * maskPixmap changes. The rectangle is clipped to the pixmap; an empty one adds no step.
     */
    public void addStep(Rectangle rect) {
        int x0 = Math.max(0, (int) rect.x);
        int y0 = Math.max(0, (int) rect.y);
        int x1 = Math.min(maskPixmap.getWidth(), (int) (rect.x + rect.width));
        int y1 = Math.min(maskPixmap.getHeight(), (int) (rect.y + rect.height));
        if (x1 <= x0 || y1 <= y0)
            return;

        Pixmap patch = new Pixmap(x1 - x0, y1 - y0, maskPixmap.getFormat());
        patch.setBlending(Pixmap.Blending.None);
        patch.drawPixmap(maskPixmap, 0, 0, x0, y0, x1 - x0, y1 - y0);
        steps.add(patch);
        stepPositions.add(new int[]{x0, y0});
    }

    /**
     * Writes the last step back exactly and removes it. Does nothing when no step is left.
     */
    public void restoreStep() {
        if (steps.size == 0)
            return;
        Pixmap patch = steps.pop();
        int[] position = stepPositions.pop();

        Pixmap.Blending blending = maskPixmap.getBlending();
        maskPixmap.setBlending(Pixmap.Blending.None);
        maskPixmap.drawPixmap(patch, position[0], position[1]);
        maskPixmap.setBlending(blending);

        maskTexture.draw(patch, position[0], position[1]);
        patch.dispose();
    }

    /**
     * Number of steps that can still be undone.
     */
    public int getNumSteps() {
        return steps.size;
    }

    public void dispose() {
        for (Pixmap patch : steps)
            patch.dispose();
        steps.clear();
        stepPositions.clear();
    }
}
