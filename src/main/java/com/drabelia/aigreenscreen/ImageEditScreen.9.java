package com.drabelia.aigreenscreen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;

public class ImageEditScreen extends InputAdapter implements Screen {

	private static final String TAG;

	final MainApp mainApp;

	float headerHeight;

	ShapeRenderer shapeRenderer;

	PlatformAPI platformAPI;

	// =========== TRIM VIEW ==================
	enum TrimMode {
		TRIM_GET_FRAME_AS_PIXMAP,
		WAIT_FOR_USER,
		TRIM_VIEW_FIRST,
		TRIM_CHANGE_FIRST,
		TRIM_VIEW_LAST,
		TRIM_CHANGE_LAST,
		LOAD_THUMBNAILS,
		TRIM_VIEW_START_PLAYBACK,
		TRIM_VIEW_STOP_PLAYBACK,
		TRIM_VIEW_PLAYBACK,
		TRIM_VIEW_CONTINUE_PLAYBACK,
		TRIM_EDIT_FIRST,
		TRIM_EDIT_LAST
	}

	boolean trimViewOpen;
	volatile TrimMode trimMode;

	Image playButton;

	float trimBegin, trimEnd, trimViewFullTime;

	int trimThumbControlHeight;
	Button trimLeftButton, trimRightButton;
	int apiResult;

	Array<Texture> trimThumbnails;
	Texture trimLoadThumb;
	float thumbXpos;
	int thumbYpos, thumbW, thumbH, thumbCroppedW, thumbXclip;
	float firstFrameTime, lastFrameTime;

	Pixmap videoFramePixmap;
	boolean videoFramePixmapReady;
	Texture trimVideoFrame;
	int frameW, frameH;
	float elapsedPlaybackTime;
	float cumulativeDelta;
	int activeTrimControl; // 0 || 1 (first or last active)

	Texture playPositionTexture;

	boolean waitForRewind;


	/**
	 * Runs once per rendered frame. Each trimMode step issues at most one decode and moves on only
	 * when the decode returns 1; otherwise the same step repeats next frame. trimMode is volatile
	 * so that writes from other threads are seen here.
	 */
	void trimRenderLoop(float delta, SpriteBatch batch) {

		switch (trimMode) {
			case TRIM_GET_FRAME_AS_PIXMAP:
				Gdx.app.debug(TAG, "TRIM_GET_FRAME_AS_PIXMAP");
				validateTrimVideoFrame();
				validateVideoFramePixmap();
				platformAPI.trimmerSetSize(0, frameW, frameH);
				// A texture handle of -1 with a Pixmap target decodes into videoFramePixmap
				// instead of a texture.
				apiResult = platformAPI.trimmerDecodeFrame(0, true, elapsedPlaybackTime, -1, videoFramePixmap);
				if (apiResult == 1) {
					disposeTrimThumbnails();
					trimMode = TrimMode.WAIT_FOR_USER;
					videoFramePixmapReady = true;
				}
				break;

			case TRIM_VIEW_FIRST:
				Gdx.app.debug(TAG, "TRIM_VIEW_FIRST");
				activeTrimControl = 0;
				validateTrimVideoFrame();
				platformAPI.trimmerSetSize(0, frameW, frameH);
				elapsedPlaybackTime = trimBegin;
				// trimMode is not changed here, so this frame is decoded again on every render
				// until another step is set.
				apiResult = platformAPI.trimmerDecodeFrame(0, true, trimBegin, trimVideoFrame.getTextureObjectHandle(), null);
				break;

			case TRIM_CHANGE_FIRST:
				Gdx.app.debug(TAG, "TRIM_CHANGE_FIRST");
				activeTrimControl = 0;
				validateTrimVideoFrame();
				platformAPI.trimmerSetSize(0, frameW, frameH);
				elapsedPlaybackTime = trimBegin;
				apiResult = platformAPI.trimmerDecodeFrame(0, true, trimBegin, trimVideoFrame.getTextureObjectHandle(), null);
				// The trim range changed, so the old thumbnails are disposed and the strip is
				// rebuilt for the new range.
				if (apiResult == 1) {
					disposeTrimThumbnails();
					trimMode = TrimMode.LOAD_THUMBNAILS;
					// y is the middle of the video area between the control bar and the header.
					// With height 2000, header 200 and bar 400, y = 1800 - 700 = 1100.
					addFloatText("First frame", Gdx.graphics.getWidth()/2, Gdx.graphics.getHeight() - (int)headerHeight - (Gdx.graphics.getHeight() - trimThumbControlHeight - (int)headerHeight)/2, Align.center);
				}
				break;

			case TRIM_VIEW_LAST:
				Gdx.app.debug(TAG, "TRIM_VIEW_LAST");
				activeTrimControl = 1;
				validateTrimVideoFrame();
				platformAPI.trimmerSetSize(0, frameW, frameH);
				elapsedPlaybackTime = trimEnd;
				apiResult = platformAPI.trimmerDecodeFrame(0, true, trimEnd, trimVideoFrame.getTextureObjectHandle(), null);
				break;

			case TRIM_CHANGE_LAST:
				Gdx.app.debug(TAG, "TRIM_CHANGE_LAST");
				activeTrimControl = 1;
				validateTrimVideoFrame();
				platformAPI.trimmerSetSize(0, frameW, frameH);
				elapsedPlaybackTime = trimEnd;
				apiResult = platformAPI.trimmerDecodeFrame(0, true, trimEnd, trimVideoFrame.getTextureObjectHandle(), null);
				if (apiResult == 1) {
					disposeTrimThumbnails();
					trimMode = TrimMode.LOAD_THUMBNAILS;
					addFloatText("Last frame", Gdx.graphics.getWidth()/2, Gdx.graphics.getHeight() - (int)headerHeight - (Gdx.graphics.getHeight() - trimThumbControlHeight - (int)headerHeight)/2, Align.center);
				}
				break;

			case TRIM_EDIT_FIRST:
				Gdx.app.debug(TAG, "TRIM_EDIT_FIRST");
				removeTrimPlayButton();
				removeTrimStopButton();
				break;

			case TRIM_EDIT_LAST:
				Gdx.app.debug(TAG, "TRIM_EDIT_LAST");
				removeTrimPlayButton();
				removeTrimStopButton();
				break;



			case LOAD_THUMBNAILS: // trimming view
				Gdx.app.debug(TAG, "LOAD_THUMBNAILS");
				validateLoadThumb();
				platformAPI.trimmerSetSize(0, thumbW, thumbH);
				float trimWidth = trimRightButton.getX() + trimRightButton.getWidth() - trimLeftButton.getX();
				// This is the seconds covered by one cropped thumbnail. A 0–10 s range over 1000
				// px with 100 px thumbnails gives 1 s each, so thumbnails at 0,1,…,10 s are
				// loaded, one per frame.
				float timeStep = (trimEnd - trimBegin) / trimWidth * thumbCroppedW; // time for each thumbnail
				float thumbTime = trimBegin + (float)trimThumbnails.size * timeStep;
				if (thumbTime > trimEnd) {
					trimMode = TrimMode.TRIM_VIEW_START_PLAYBACK;
					break;
				}
				apiResult = platformAPI.trimmerDecodeFrame(0, true, thumbTime, trimLoadThumb.getTextureObjectHandle(), null);
				if (apiResult == 1) {
					// The list now owns the texture; clearing the field keeps it from being
					// disposed or reused as the next load target.
					trimThumbnails.add(trimLoadThumb);
					trimLoadThumb = null;
					Gdx.app.debug(TAG, "Num tuhubnails laoded now: " + trimThumbnails.size);
				}
				break;


			case TRIM_VIEW_START_PLAYBACK:
				Gdx.app.debug(TAG, "TRIM_VIEW_START_PLAYBACK");
				removeTrimPlayButton();
				addTrimStopButton();
				validateTrimVideoFrame();
				platformAPI.trimmerSetSize(0, frameW, frameH);
				elapsedPlaybackTime = trimBegin;
				apiResult = platformAPI.trimmerDecodeFrame(0, true, trimBegin, trimVideoFrame.getTextureObjectHandle(), null);
				if (apiResult == 1) {
					trimMode = TrimMode.TRIM_VIEW_PLAYBACK;
					elapsedPlaybackTime += delta;
					platformAPI.audioPlayerPlay(trimBegin, trimEnd);
					cumulativeDelta = 0;
				}
				break;



			case TRIM_VIEW_PLAYBACK:
				Gdx.app.debug(TAG, "TRIM_VIEW_PLAYBACK");
				validateTrimVideoFrame();

				platformAPI.trimmerSetSize(0, frameW, frameH);

				apiResult = platformAPI.trimmerDecodeFrame(0, false, elapsedPlaybackTime, trimVideoFrame.getTextureObjectHandle(), null);

				// Time accumulates across frames whose decode has not finished, so playback keeps
				// pace with real time.
				cumulativeDelta += delta;
				if (apiResult == 1) {
					if (waitForRewind) {
						waitForRewind = false;

						// restart audio once the rewound frame has been decoded
						platformAPI.audioPlayerPlay(trimBegin, trimEnd);

						// The frames spent waiting for the rewind decode are dropped so video
						// restarts in step with the audio.
						cumulativeDelta = delta;
					}

					elapsedPlaybackTime += cumulativeDelta;
					cumulativeDelta = 0;

					// Playback loops: past trimEnd it seeks back to trimBegin, and audio restarts
					// only once that frame arrives.
					if (elapsedPlaybackTime > trimEnd) {
						elapsedPlaybackTime = trimBegin;
						platformAPI.trimmerDecodeFrame(0, true, elapsedPlaybackTime, trimVideoFrame.getTextureObjectHandle(), null);
						waitForRewind = true; // audio restarts on the next decoded frame
						break;
					}

					platformAPI.trimmerDecodeFrame(0, false, elapsedPlaybackTime, trimVideoFrame.getTextureObjectHandle(), null);
				}

				break;


			case TRIM_VIEW_STOP_PLAYBACK:
				Gdx.app.debug(TAG, "TRIM_VIEW_STOP_PLAYBACK");

				platformAPI.audioPlayerStop();
				playButton.setVisible(true);
				trimMode = TrimMode.WAIT_FOR_USER;
				break;

			case TRIM_VIEW_CONTINUE_PLAYBACK:
				Gdx.app.debug(TAG, "TRIM_VIEW_CONTINUE_PLAYBACK");
				// Clearing this keeps the paused time from being added when playback resumes.
				cumulativeDelta = 0;
				platformAPI.audioPlayerPlay(elapsedPlaybackTime, trimEnd);
				playButton.setVisible(false);
				trimMode = TrimMode.TRIM_VIEW_PLAYBACK;
				break;


		}

		if (trimViewOpen) {

			// Draw background bar
			shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
			shapeRenderer.setColor(0.1f, 0.1f, 0.1f, 1f);
			shapeRenderer.rect(0, 0, Gdx.graphics.getWidth(), trimThumbControlHeight);
			shapeRenderer.end();

			batch.begin();

			if (trimVideoFrame != null) {

				int bmp_w = trimVideoFrame.getWidth();
				int bmp_h = trimVideoFrame.getHeight();
				Gdx.app.debug(TAG, "trimVideoFrame w: " + bmp_w + ", h: " + bmp_h);

				int screen_w =  Gdx.graphics.getWidth();
				int screen_h = Gdx.graphics.getHeight() - trimThumbControlHeight - (int) headerHeight;

				int wi, he;
				float x, y;
				if (bmp_w > bmp_h) {
					// horizontal
					he = (int)((float)bmp_h / (float)bmp_w * screen_w);
					x = 0f;
					y = (float)((screen_h - he)/2);
				} else {
					// vertical
					wi = (int)((float)bmp_w / (float)bmp_h * screen_h);
					x = (float)((screen_w - wi)/2);
					y = 0f;
				}
				batch.draw(trimVideoFrame, x, y + trimThumbControlHeight, (float)screen_w - x * 2, (float)screen_h - y * 2);
			}

			synchronized (trimThumbnails) {
				for (int i = 0; i < trimThumbnails.size; i++) {
					Texture tx = trimThumbnails.get(i);
					// Only the central thumbCroppedW columns of each thumbnail are drawn. With
					// thumbW 160 and thumbCroppedW 100, the source x is 30.
					batch.draw(tx,  thumbXpos + thumbCroppedW * i, thumbYpos, thumbCroppedW, thumbH, thumbW / 2 - thumbCroppedW / 2, 0,
							thumbCroppedW, thumbH, false, false);
				}
			}

			// Only in these modes does elapsedPlaybackTime hold a current position to mark.
			if (trimMode == TrimMode.TRIM_VIEW_PLAYBACK || trimMode == TrimMode.TRIM_VIEW_STOP_PLAYBACK || trimMode == TrimMode.WAIT_FOR_USER || trimMode == TrimMode.TRIM_VIEW_CONTINUE_PLAYBACK) {
				batch.draw(playPositionTexture, thumbXpos + (elapsedPlaybackTime - trimBegin) * (Gdx.graphics.getWidth() / trimViewFullTime), thumbYpos, thumbH/32, thumbH);
			}
			batch.end();


			// These black bars are drawn after the batch to hide thumbnails that run past
			// thumbXclip or left of thumbXpos.
			shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
			shapeRenderer.setColor(0f, 0f, 0f, 1f);
			shapeRenderer.rect(thumbXclip, thumbYpos, Gdx.graphics.getWidth() - thumbXclip, thumbH);
			shapeRenderer.end();

			shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
			shapeRenderer.setColor(0f, 0f, 0f, 1f);
			shapeRenderer.rect(0, thumbYpos, thumbXpos, thumbH);
			shapeRenderer.end();

			// Trim info text
			batch.begin();

			float pad = mainApp.fontNormal.getCapHeight() / 1.5f;

			mainApp.fontNormal.setColor(1,1,1,1);
			mainApp.fontNormal.draw(batch, String.format("Trimmed: %.2f sec (%.2f - %.2f)", trimEnd - trimBegin, trimBegin, trimEnd), pad, (int)(trimThumbControlHeight * 0.625) - pad);
			mainApp.fontNormal.draw(batch, String.format("Original: %.2f sec", lastFrameTime - firstFrameTime), pad, (int)(trimThumbControlHeight * 0.625) - pad * 4);

			batch.end();

		}
	}

}
