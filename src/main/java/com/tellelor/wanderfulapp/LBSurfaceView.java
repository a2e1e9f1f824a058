/*
 * Hosts a native story engine in an OpenGL view and prepares the HTML pages it uses. The
 * constructor creates the native side, runs InitSetup to completion, and then starts playback.
 * InitSetup copies bundled web and UI files into the app's files directory, starts a background
 * download, builds the language menu and privacy page, and rescales lbs.css to the player size.
 * Renderer uploads the 8-bit paletted buffer filled by createBuffer whenever the native lock can
 * be taken, then draws it as one quad. Touch and key input go to native methods, and the many
 * small private methods post Messages carrying an "action" string to the handler given by
 * setLBActivityHandler.
 */
package com.tellelor.wanderfulapp;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

class LBSurfaceView extends GLSurfaceView {

	static { System.loadLibrary("JNI"); }

	static final int RC_REQUEST = 10001;
	private ByteBuffer m_textureBuffer;
	private boolean m_textureNpot;
	private int m_textureId;
	private int m_textureHeight;
	private int m_textureWidth;
	private int m_textureSize;
	private float m_textureColor;
	private int m_surfaceWidth;
	private int m_surfaceHeight;
	private View m_view;
	int m_action;
	private Context m_context = null;
	int playerWidth = 0;
	int playerHeight = 0;
	/**
	 * Receives every Message posted by this view; it stays null until setLBActivityHandler is
	 * called.
	 */
	private Handler lbActivityHandler = null;
	private Context _context = null;
	private String _cachePath = null;
	/**
	 * Declared but not assigned anywhere in this class.
	 */
	ArrayList<String> addons = null;

	public void setLBActivityHandler(Handler lbActivityHandler) {
		this.lbActivityHandler = lbActivityHandler;
	}

	/**
	 * Order matters here: jniOnCreate must succeed before InitSetup calls jniGetLanguageCount and
	 * jniBuildLanguageIndex, and playback starts only after the cache files exist. A non-zero
	 * native result is thrown as an Error whose message is that code.
	 */
	public LBSurfaceView(Context context, int playerWidth, int playerHeight) {
		super(context);

		m_context = context;
		this.playerWidth = playerWidth;
		this.playerHeight = playerHeight;

		setDebugFlags(DEBUG_CHECK_GL_ERROR);
		// Passing false asks for a configuration without a depth buffer, which a flat 2D quad does
		// not need.
		setEGLConfigChooser(false);
		setFocusableInTouchMode(true);
		setRenderer(new Renderer());
		// Frames are drawn only when requestRender is called, through updateFrame or updateColor,
		// or when the system asks for a redraw.
		setRenderMode(RENDERMODE_WHEN_DIRTY);

		final AssetManager assetManager = context.getAssets();
		String cachePath = context.getFilesDir().getAbsolutePath();
		m_view = this;
		_context = context;
		_cachePath = cachePath;

		int createResult = jniOnCreate(assetManager, cachePath, playerWidth, playerHeight);
		if (createResult != 0) {
			throw new Error(Integer.toString(createResult));
		}
		InitSetup srt = new InitSetup();
		AsyncTaskParams atp = new AsyncTaskParams(context, cachePath, playerWidth, playerHeight);
		try {
			// Calling get() blocks the constructing thread until every InitSetup step has
			// finished. Any exception, including one thrown inside the task, is swallowed, so
			// construction continues to jniStartPlayback.
			srt.execute(atp).get();
		}
		catch(Exception e) {}

		int playbackResult = jniStartPlayback();
		if (playbackResult != 0) {
			throw new Error(Integer.toString(playbackResult));
		}
	}

	public native int jniOnCreate(AssetManager assetManager, String cachePath, int playerWidth, int playerHeight);

	public native boolean jniOnCreateBuffer();

	public native void jniOnDestroy();

	public native boolean jniOnTouchDown(int x, int y);

	public native boolean jniOnTouchMove(int x, int y);

	public native boolean jniOnTouchUp(int x, int y);

	public native boolean jniOnKeyDown(int keyCode);

	public native void jniOnPause();

	public native void jniOnResume();

	public native int jniStartPlayback();

	public native int jniTrylockSurface();

	public native int jniLockSurface();

	public native int jniUnlockSurface();

	public native boolean jniIsLanguageAuthorized(String productPrefix);

	public native String jniGetLanguageName(int index);

	public native String jniGetAddonsContent(String forceFetch);

	public native String jniGetBooksContent(String mininumAgeString,
											String languagesAllowedString, String fullInfoString);

	public native int jniGetPageCount();

	public native int jniGetPageMajorMinor();

	public native String jniGetProductPrefix();

	public native String jniBuildLanguageIndex(String html);

	public native int jniBuildPageIndex(int pageCount);

	/**
	 * Carries the context and cache path into InitSetup; the width and height arguments are
	 * accepted but not stored.
	 */
	private static class AsyncTaskParams {

		Context a_context;
		String a_cachePath;

		public AsyncTaskParams(Context context, String cachePath, int playerWidth, int playerHeight) {
			this.a_context = context;
			this.a_cachePath = cachePath;
		}

	}

	/**
	 * Sizes and fills the texture buffer, then notifies native code with jniOnCreateBuffer.
	 * m_textureNpot is set in onSurfaceCreated; until that runs it is false, so power-of-two sizes
	 * are used.
	 */
	public int createBuffer(int width, int height) {
		m_surfaceWidth = width;
		m_surfaceHeight = height;
		double logWidth;
		if (m_textureNpot) {
			m_textureWidth = width;
			m_textureHeight = height;
		} else {
			// Rounds each side up to a power of two. Example: 600x400 gives log2(600)=9.23, so
			// width 1024, and log2(400)=8.64, so height 512. The buffer is then 1024 + 1024*512 =
			// 525312 bytes.
			logWidth = Math.log10(width) / Math.log10(2);
			m_textureHeight = 1 << (int) Math.ceil(Math.log10(height) / Math.log10(2));
			m_textureWidth = 1 << (int) Math.ceil(logWidth);
		}
		// 256-entry RGBA palette followed by one index byte per texel
		m_textureSize = 256 * 4 + m_textureHeight * m_textureWidth;
		m_textureBuffer = ByteBuffer.allocateDirect(m_textureSize);
		int i, j;
		// Fills the palette as a grey ramp: entry i is (i, i, i, 255), so an index byte is shown
		// directly as that grey level.
		for (i = 0; i < 256; i++) {
			m_textureBuffer.put((byte) i);
			m_textureBuffer.put((byte) i);
			m_textureBuffer.put((byte) i);
			m_textureBuffer.put((byte) 255);
		}
		// Draws a diagonal gradient as a placeholder. Only the surface-sized part is written, at
		// row stride m_textureWidth, and the padding keeps zeros from allocateDirect. Index 0 at
		// the top-left gives black and (1+1)/2*255 = 255 at the bottom-right gives white.
		for (j = 0; j < m_surfaceHeight; j++) {
			for (i = 0; i < m_surfaceWidth; i++) {
				// A width or height of 1 makes the divisor zero, so x or y becomes NaN or infinite
				// instead of a fraction.
				float x = (float) i / (m_surfaceWidth - 1);
				float y = (float) j / (m_surfaceHeight - 1);
				float color = (x + y) / 2;
				m_textureBuffer.put(256 * 4 + m_textureWidth * j + i, (byte) (color * 255));
			}
		}
		jniOnCreateBuffer();
		return 0;
	}

	public void onDestroy() {
		jniOnDestroy();
	}

	/**
	 * Every key is handed to native code, and its result tells Android whether the key was
	 * consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return jniOnKeyDown(keyCode);
	}

	@Override
	public void onPause() {
		super.onPause();
		jniOnPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		jniOnResume();
	}

	/**
	 * Every touch event of any kind first posts a "storyClick" message; the handler is used
	 * without a null check here.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("action", "storyClick");
		msg.setData(bundle);
		lbActivityHandler.sendMessage(msg);

		int x = (int) event.getX();
		int y = (int) event.getY();

		int action = event.getAction();
		// A DOWN that does not follow an UP makes native code end the previous touch before
		// starting a new one. m_action starts at 0, which equals ACTION_DOWN, so the very first
		// DOWN also sends this up call.
		if (action == MotionEvent.ACTION_DOWN && m_action != MotionEvent.ACTION_UP) {
			jniOnTouchUp(x, y);
		}
		m_action = action;
		if (action == MotionEvent.ACTION_DOWN) {
			return jniOnTouchDown(x, y);
		} else if (action == MotionEvent.ACTION_MOVE) {
			return jniOnTouchMove(x, y);
		} else if (action == MotionEvent.ACTION_UP) {
			return jniOnTouchUp(x, y);
		} else {
			return false;
		}
	}

	/**
	 * Scales view pixels to surface pixels in place and returns 0. Example: x=300 in a
	 * 1200-pixel-wide view with a 600-wide surface becomes 150. The int product point[0] *
	 * m_surfaceWidth is formed before the cast to double.
	 */
	public int unprojectPoint(int[] point) {
		point[0] = (int) ((double) (point[0] * m_surfaceWidth) / this.getWidth());
		point[1] = (int) ((double) (point[1] * m_surfaceHeight) / this.getHeight());
		return 0;
	}

	/**
	 * The value becomes the grey level passed to glColor4f in onDrawFrame. With GL_MODULATE the
	 * texture is multiplied by it, and the field's default of 0 draws everything black until this
	 * is called.
	 */
	public int updateColor(float color) {
		m_textureColor = color;
		super.requestRender();
		return 0;
	}

	public int updateFrame() {
		super.requestRender();
		return 0;
	}

	public void gotoPage(String pageNumber) {
		jniGotoPage(pageNumber);
	}

	public native void jniGotoPage(String pageNumber);

	public void changeSettings(String controls) {
		jniChangeSettings(controls);
	}

	public native void jniChangeSettings(String controls);

	public int getLanguageCount() {
		return jniGetLanguageCount();
	}

	public native int jniGetLanguageCount();

	private class Renderer implements GLSurfaceView.Renderer {

		@Override
		public void onDrawFrame(GL10 gl) {
			// A zero return means the native lock was taken. If it was not, the frame still draws
			// with the texture last uploaded, and updateFrame schedules another try.
			boolean locked = (jniTrylockSurface() == 0);
			if (!locked) {
				updateFrame();
			} else {
				// Rewinds because the upload reads from the buffer's current position, and the
				// fill loop in createBuffer leaves it at the end of the palette.
				m_textureBuffer.rewind();
				// The size passed is the whole palette-plus-indices buffer, matching the
				// GL_PALETTE8_RGBA8_OES layout built in createBuffer.
				gl.glCompressedTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_PALETTE8_RGBA8_OES, m_textureWidth, m_textureHeight, 0, m_textureSize, m_textureBuffer);
			}
			gl.glColor4f(m_textureColor, m_textureColor, m_textureColor, 1);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			gl.glFlush();
			// glFinish waits until GL is done before the native lock is released, so native code
			// cannot change the buffer during the upload.
			gl.glFinish();
			if (locked) {
				jniUnlockSurface();
			}
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			gl.glViewport(0, 0, width, height);
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			// Top and bottom are swapped so that y grows downward, matching view and touch
			// coordinates.
			gl.glOrthof(0, width, height, 0, -1, 1);

			ByteBuffer vbb = ByteBuffer.allocateDirect(4 * 2 * 4);
			vbb.order(ByteOrder.nativeOrder());
			FloatBuffer quadVertexBuffer = vbb.asFloatBuffer();
			// Stretches the quad past the surface so that the used part of the padded texture
			// lands exactly on the view. Example: view width 600, surface width 600, texture width
			// 1024 gives x1 = 1024, so texture u from 0 to 600/1024 covers view pixels 0 to 600.
			float x1 = width * ((float) m_textureWidth / m_surfaceWidth);
			float y1 = height * ((float) m_textureHeight / m_surfaceHeight);
			quadVertexBuffer.put(new float[]{
					0, 0, x1, 0, 0, y1, x1, y1
			});
			quadVertexBuffer.flip();
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, quadVertexBuffer);
			ByteBuffer vbb2 = ByteBuffer.allocateDirect(4 * 2 * 4);
			vbb2.order(ByteOrder.nativeOrder());
			FloatBuffer quadUvBuffer = vbb2.asFloatBuffer();
			// The texture coordinates span the whole padded texture; the vertex positions above
			// decide how much of it is visible.
			quadUvBuffer.put(new float[]{
					0, 0, 1, 0, 0, 1, 1, 1
			});
			quadUvBuffer.flip();
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, quadUvBuffer);
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			// Any extension name containing "_texture_npot" lets createBuffer use exact surface
			// sizes instead of powers of two.
			String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
			m_textureNpot = extensions.contains("_texture_npot");
			int[] textures = new int[1];
			gl.glGenTextures(1, textures, 0);
			m_textureId = textures[0];
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, m_textureId);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL11.GL_CLAMP_TO_EDGE);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL11.GL_CLAMP_TO_EDGE);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			// Modulate mode multiplies texels by the current color, which is how m_textureColor
			// darkens or lightens the frame.
			gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		}

	}

	/**
	 * This helper and the ones after it build a Bundle whose "action" key names the event and post
	 * it to lbActivityHandler. When no handler is set the message is dropped.
	 */
	private void onReadBtnClick() {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("action", "readBtnClick");
		msg.setData(bundle);
		if(lbActivityHandler !=null) {
			lbActivityHandler.sendMessage(msg);
		}
	}

	private void onPlayBtnClick() {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("action", "playBtnClick");
		msg.setData(bundle);
		if(lbActivityHandler !=null) {
			lbActivityHandler.sendMessage(msg);
		}
	}

	private void onQuitPageLoaded() {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("action", "quitPageLoaded");
		msg.setData(bundle);
		if(lbActivityHandler !=null) {
			lbActivityHandler.sendMessage(msg);
		}
	}

	private void onOptionsBtnClick() {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("action", "optionsBtnClick");
		msg.setData(bundle);
		if(lbActivityHandler !=null) {
			lbActivityHandler.sendMessage(msg);
		}
	}

	private void onQuitBtnClick() {
		// Reuses the purchase message with the product "none", so the action string sent is
		// "buy_book none".
		buy("none");
	}

	private void onPreviewsBtnClick() {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("action", "previewsBtnClick");
		msg.setData(bundle);
		if(lbActivityHandler !=null) {
			lbActivityHandler.sendMessage(msg);
		}
	}

	private void onSilence() {
		sendActionMsg("music_off");
	}

	private void sendActionMsg(String action) {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("action", action);
		msg.setData(bundle);
		if(lbActivityHandler !=null) {
			lbActivityHandler.sendMessage(msg);
		}
	}

	private void onPoetryControlInit() {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("action", "poetryControlInit");
		msg.setData(bundle);
		if(lbActivityHandler !=null) {
			lbActivityHandler.sendMessage(msg);
		}
	}

	private void showSamplerButtons(String productPrefix) {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("action", "showSamplerButtons");
		bundle.putString("product", productPrefix);
		msg.setData(bundle);
		if(lbActivityHandler !=null) {
			lbActivityHandler.sendMessage(msg);
		}
	}

	private void hideSamplerButtons() {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("action", "hideSamplerButtons");
		msg.setData(bundle);
		if(lbActivityHandler !=null) {
			lbActivityHandler.sendMessage(msg);
		}
	}

	private void showQuitPageImage(String productPrefix) {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("action", "showQuitPageImage");
		bundle.putString("product", productPrefix);
		msg.setData(bundle);
		if(lbActivityHandler !=null) {
			lbActivityHandler.sendMessage(msg);
		}
	}

	private void hideQuitPageImage() {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("action", "hideQuitPageImage");
		msg.setData(bundle);
		if(lbActivityHandler !=null) {
			lbActivityHandler.sendMessage(msg);
		}
	}

	/**
	 * The product prefix travels inside the action string after a space, not under a separate
	 * "product" key as in showSamplerButtons.
	 */
	private void buy(String productPrefix) {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("action", "buy_book " + productPrefix);
		msg.setData(bundle);
		if(lbActivityHandler !=null) {
			lbActivityHandler.sendMessage(msg);
		}
	}

	private void showHome() {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("action", "showHome");
		msg.setData(bundle);
		if(lbActivityHandler !=null) {
			lbActivityHandler.sendMessage(msg);
		}
	}

	private void hideHome() {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("action", "hideHome");
		msg.setData(bundle);
		if(lbActivityHandler !=null) {
			lbActivityHandler.sendMessage(msg);
		}
	}

	private void setVisualControls() {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("action", "setVisualControls");
		msg.setData(bundle);
		if(lbActivityHandler !=null) {
			lbActivityHandler.sendMessage(msg);
		}
	}

	/**
	 * Coordinates are narrowed to short, so values above 32767 wrap to negative numbers.
	 */
	private void positionHomeIcon(int x, int y) {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("action", "positionHomeIcon");
		bundle.putShort("x", (short) x);
		bundle.putShort("y", (short) y);
		msg.setData(bundle);
		if(lbActivityHandler !=null) {
			lbActivityHandler.sendMessage(msg);
		}
	}

	/**
	 * Builds page_nav.html from a template in which the text between "{{" and "}}" is one entry.
	 * The entry is repeated for a control page, for pages 1 through jniGetPageCount, and for an
	 * end page when jniBuildPageIndex returns 1. Any asset read error returns without writing.
	 */
	private void createPageMenu(Context context, String cachePath) {
		Resources res = getResources();
		String webpage;
		try {
			InputStream is = res.getAssets().open("webcontent/page_nav.html");
			// available() is used as the asset's full size, and one read call is expected to fill
			// the buffer.
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(buffer);
			baos.close();
			is.close();
			webpage = baos.toString();
		} catch (Exception e) {
			return;
		}
		int bo = webpage.indexOf("{{");
		int eo = webpage.indexOf("}}");
		// Cuts at bo - 1, so the single character just before "{{" is left out of the page. A
		// template without "{{" gives an index of -2 and throws.
		String start = webpage.substring(0, bo - 1);
		String end = webpage.substring(eo + 2);
		String buildingBlocks = webpage.substring(bo + 2, eo);

		String productPrefix = jniGetProductPrefix();
		String page_entries = buildingBlocks
				.replace("[filename]", "control-" + productPrefix + ".jpg")
				.replace("[page#]", "control");
		int major = jniGetPageCount();
		int minor = jniBuildPageIndex(major);
		// Example: with 3 pages the entries are control, page1.bmp to page3.bmp, and then
		// end-<prefix>.jpg if the minor result is 1.
		for (int x = 1; x <= major; x++) {
			page_entries += buildingBlocks.replace("[filename]",
					"page" + String.valueOf(x) + ".bmp").replace("[page#]",
					String.valueOf(x));
		}

		if (minor == 1) {
			page_entries += buildingBlocks
					.replace("[filename]", "end-" + productPrefix + ".jpg")
					.replace("[page#]", "end");
		}
		webpage = start + page_entries + end;

		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(cachePath + "/page_nav.html"));
			out.write(webpage);
			out.close();
		} catch (IOException e) {

		}
	}

	/**
	 * Uses the same "{{...}}" template split as createPageMenu, but native code expands the entry
	 * block into one entry per language.
	 */
	private void createLanguageMenu(Context context, String cachePath, int languageCount) {
		Resources res = getResources();
		String webpage;
		try {
			InputStream is = res.getAssets().open("webcontent/language_nav.html");
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(buffer);
			baos.close();
			is.close();
			webpage = baos.toString();
		} catch (Exception e) {
			return;
		}
		int bo = webpage.indexOf("{{");
		int eo = webpage.indexOf("}}");
		String start = webpage.substring(0, bo - 1);
		String end = webpage.substring(eo + 2);
		String buildingBlocks = webpage.substring(bo + 2, eo);
		String languageEntries = jniBuildLanguageIndex(buildingBlocks);

		webpage = start + languageEntries + end;

		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(cachePath + "/language_nav.html"));
			out.write(webpage);
			out.close();
		} catch (IOException e) {}
	}	

	private void createAuthorPage(Context context, String cachePath) {
		Resources res = getResources();
		try {
			InputStream is = res.getAssets().open("webcontent/author.html");
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(buffer);
			baos.close();
			is.close();
			String webpage = baos.toString();

			is = res.getAssets().open("uidata/author_specific_info.txt");
			buffer = new byte[is.available()];
			is.read(buffer);
			baos = new ByteArrayOutputStream();
			baos.write(buffer);
			baos.close();
			is.close();
			String author = baos.toString();

			webpage = webpage.replace("[author_specific_info]", author);

			BufferedWriter out = new BufferedWriter(new FileWriter(cachePath + "/author.html"));
			out.write(webpage);
			out.close();

		} catch (Exception e) {

		}
	}

	/**
	 * Reads parents.html from the cache, where copyAssetFilesToCache put it, and writes it back
	 * with the tips inserted. After one run the placeholder is gone, so running it again changes
	 * nothing.
	 */
	private void createParentsPage(Context context, String cachePath) {
		Resources res = getResources();
		try {
			InputStream is = new FileInputStream(cachePath + "/parents.html");
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(buffer);
			baos.close();
			is.close();

			String webpage = baos.toString();


			is = res.getAssets().open("uidata/parents_specific_tips.txt");
			buffer = new byte[is.available()];
			is.read(buffer);
			baos = new ByteArrayOutputStream();
			baos.write(buffer);
			baos.close();
			is.close();
			String tips = baos.toString();	
			webpage = webpage.replace("[app_specific_tips]", tips);

			BufferedWriter out = new BufferedWriter(new FileWriter(cachePath + "/parents.html"));
			out.write(webpage);
			out.close();

		} catch (Exception e) {}
	}

	/**
	 * Wraps the cached privacy_policy.txt in the privacy.html template. If either file cannot be
	 * read it returns and any earlier privacy.html is kept. Only the text before "{{" and after
	 * "}}" is kept, so the block between them is dropped.
	 */
	private void createPrivacyPage(Context context, String cachePath) {
		Resources res = getResources();
		String webpage;
		try {
			InputStream is = res.getAssets().open("webcontent/privacy.html");
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(buffer);
			baos.close();
			is.close();
			webpage = baos.toString();
		} catch (Exception e) {
			return;
		}
		int bo = webpage.indexOf("{{");
		int eo = webpage.indexOf("}}");
		String start = webpage.substring(0, bo - 1);
		String end = webpage.substring(eo + 2);

		String privacy;
		try {
			InputStream is = new FileInputStream(cachePath + "/privacy_policy.txt");
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(buffer);
			baos.close();
			is.close();
			privacy = baos.toString();
		} catch (Exception e) {
			return;
		}
		webpage = start + privacy + end;
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(cachePath + "/privacy.html"));
			out.write(webpage);
			out.close();
		} catch (IOException e) {

		}
	}

	/**
	 * The first argument is the target folder and each further argument is a file name. Each name
	 * is appended to the base URL and saved under the same name in that folder. A failure on one
	 * file does not stop the rest.
	 */
	private class DownloadFileTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... folder) {
			String outputFolder = folder[0];
			for (int i = 1; i < folder.length; i++) {
				BufferedInputStream bis = null;
				FileOutputStream fos = null;
				try {
					// The base URL is stored reversed and turned back at run time with
					// StringBuilder.reverse.
					String prefix = (new StringBuilder("/moc.skoobyrotslufrednaw.litu//:ptth")).reverse().toString();
					URL url = new URL(prefix + folder[i]);
					File file = new File(outputFolder + "/" + folder[i]);

					URLConnection ucon = url.openConnection();
					InputStream is = ucon.getInputStream();
					bis = new BufferedInputStream(is);
					fos = new FileOutputStream(file);
					byte[] data = new byte[64 * 1024];
					int current = 0;
					// Copies in chunks of up to 64 KB until read reports end of stream.
					while((current = bis.read(data, 0, data.length)) > 0){
					    fos.write(data, 0, current);
					    data = new byte[64 * 1024];
					}

					fos.close();
					bis.close();
				}
				catch(Exception e) {
					try {
						if (bis != null) bis.close();
					} catch (Exception closeError) {}
					try {
						if (fos != null) fos.close();
					} catch (Exception closeError) {}
					// the old copy was already overwritten, so a partial file is not kept
					if (fos != null) new File(outputFolder + "/" + folder[i]).delete();
				}
			}
			// The result string is not used; onPostExecute only rebuilds the privacy page.
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			// the policy may have been updated, so the privacy page is built again
			createPrivacyPage(_context, _cachePath);
		}
	}

	/**
	 * Flattens the webcontent and uidata asset folders into cachePath, overwriting files of the
	 * same name. Because uidata is copied second, its file wins if both folders hold one with the
	 * same name. The first exception stops all remaining copies.
	 */
	public void copyAssetFilesToCache(AssetManager assetManager, String cachePath) {
		try {       
			String[] files = assetManager.list("webcontent");

			for (String filename: files) {
				// Names containing "page_nav" are not copied into the cache.
				if (!filename.contains("page_nav")) {         
					File outFile = new File(cachePath + "/" + filename);
					InputStream in = assetManager.open("webcontent/" + filename);
					OutputStream out = new FileOutputStream(outFile, false);
					byte[] buffer = new byte[1024];
					int read;
					while((read = in.read(buffer)) > 0){ 
						out.write(buffer, 0, read); 
					}
					out.close();
					in.close();
				}
			}

			files = assetManager.list("uidata");
			for (String filename: files) {
				File outFile = new File(cachePath + "/" + filename);
				InputStream in = assetManager.open("uidata/" + filename);
				OutputStream out = new FileOutputStream(outFile, false);
				byte[] buffer = new byte[1024];
				int read;
				while((read = in.read(buffer)) > 0){
					out.write(buffer, 0, read); 
				}
				out.close();
				in.close();
			}

		} catch(Exception e) {}
	}

	// Rewrites lbs.css, scaling the "adjust_*" values from a 1024x768 layout to the player size
	public void resizeWebviewsInCache(String cachePath) {
		// Scales each value by its axis. Example: with playerHeight 384, yScale is 0.5, so
		// "adjust_padding: 20px" becomes "padding: 10.0px; ". Math.floor returns a double, so the
		// output always has ".0".
		FileInputStream fstream;
		try {
			fstream = new FileInputStream(cachePath + "/lbs.css");
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			BufferedWriter out = new BufferedWriter(new FileWriter(cachePath + "/temp.css"));
			String resize = null;
			float xScale = playerWidth / 1024.0f;
			float yScale = playerHeight / 768.0f;

			while ((resize = br.readLine()) != null) {
				// Every digit on the line is joined before parsing, so a line holding two numbers
				// yields one combined number. A marker line with no digits makes parseInt throw,
				// which ends the rewrite and leaves lbs.css unchanged.
				if (resize.contains("adjust_padding")) {
					int px = Integer.parseInt(resize.replaceAll("\\D+", ""));
					resize = "padding: " + String.valueOf(Math.floor(px * yScale)) + "px; ";

				} else if (resize.contains("adjust_height")) {
					int px = Integer.parseInt(resize.replaceAll("\\D+", ""));
					resize = "height: " + String.valueOf(Math.floor(px * yScale)) + "px; ";
				} else if (resize.contains("adjust_border-radius")) {
					int px = Integer.parseInt(resize.replaceAll("\\D+", ""));
					resize = "border-radius: " + String.valueOf(Math.floor(px * yScale)) + "px; ";
				} else if (resize.contains("adjust_border")) {
					int px = Integer.parseInt(resize.replaceAll("\\D+", ""));
					resize = "border: " + String.valueOf(Math.floor(px * yScale)) + "px solid transparent;";
				} else if (resize.contains("adjust_width")) {
					int px = Integer.parseInt(resize.replaceAll("\\D+", ""));
					resize = "width: " + String.valueOf(Math.floor(px * xScale)) + "px; ";
				} else if (resize.contains("adjust_font")) {
					// Font lines keep their other text: only the "<n>px" part is rescaled, using
					// the width scale, and the marker becomes "font".
					int px = Integer.parseInt(resize.replaceAll("\\D+", ""));
					resize = resize.replace(String.valueOf(px) + "px", String.valueOf(Math.floor(px * xScale)) + "px");
					resize = resize.replace("adjust_font","font");					
				}

				// Lines are written without line breaks, so the rewritten stylesheet is a single
				// line.
				out.write(resize);
			}

			in.close();
			out.close();
			br.close();

			File lbsFile = new File(cachePath + "/lbs.css");
			File tempFile = new File(cachePath + "/temp.css");
			lbsFile.delete();
			// The temporary file replaces lbs.css only after all lines are written, so a parse
			// error leaves the old file in place.
			tempFile.renameTo(lbsFile);
		}
		catch (Exception e) {
			System.err.println("Error: " + e.getMessage());
		}
	}

	/**
	 * Runs the cache setup in a set order: files are copied first so that later steps can read
	 * them from cachePath. Then the download starts, the language menu is built when there is more
	 * than one language, the CSS is rescaled, and the privacy page is built.
	 */
	private class InitSetup extends AsyncTask<AsyncTaskParams, Void, Void> {
		@Override
		protected Void doInBackground(AsyncTaskParams... params) {
			Context context = params[0].a_context;
			AssetManager assetManager = params[0].a_context.getAssets();
			String cachePath = params[0].a_cachePath;
			copyAssetFilesToCache(assetManager, cachePath);
			// This only starts the download, so the privacy page built below may still use the
			// previous policy file; DownloadFileTask builds it again when it finishes.
			updateDynamicAssetsInCache(cachePath);
			int languageCount = jniGetLanguageCount();
			if (languageCount > 1) {
				createLanguageMenu(context, cachePath, languageCount);				
			}
			resizeWebviewsInCache(cachePath);
			createPrivacyPage(context, cachePath);

			return null;
		}
	}

	public void updateDynamicAssetsInCache(String cachePath) {
		// Downloads android_urls.txt and privacy_policy.txt into cachePath on a background thread
		// and returns at once.
		new DownloadFileTask().execute(cachePath, "android_urls.txt", "privacy_policy.txt");
	}

}
