/*
 * Shows emulator output on an external display through an OpenGL ES 2.0 surface that redraws
 * continuously. An inner renderer handles the GL thread callbacks. onSurfaceCreated makes the
 * screen texture and one array buffer and uploads the texture coordinates. onSurfaceChanged writes
 * a full-screen quad and sets up native scaling for the surface size, and onDrawFrame passes the
 * texture and a target size to native code on every frame. Layout requests only set a volatile
 * flag, and the layout quad is rebuilt on the next frame. The buffer writes rely on the array
 * buffer bound in onSurfaceCreated staying bound.
 */
package com.aldetro.drastic;

import static android.opengl.GLES20.*;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;

import com.aldetro.drastic.data.EmulatorSettings;
import com.aldetro.drastic.data.LayoutState;
import com.aldetro.drastic.data.Quad;
import com.aldetro.drastic.data.ScreenRegion;
import com.aldetro.drastic.ui.UiUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class DraSticExtGlView extends GLSurfaceView {
    private final static String LOGTAG = "DraStic";

    private Context context;

    private ExtRenderer renderer;
    private float texUpdateTime;
    private float fps;
    
    public DraSticExtGlView(Context context) {
		super(context);
		this.context = context;
		initView();
	}

	public DraSticExtGlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}

    private void initView() {
    	setEGLContextClientVersion(2);
        // Asks for an RGB 565 surface with no alpha, depth or stencil bits.
        setEGLConfigChooser(5, 6, 5, 0, 0, 0);
        renderer = new ExtRenderer();
        setRenderer(renderer);
        // Continuous mode calls onDrawFrame again and again without any requestRender calls.
        setRenderMode(RENDERMODE_CONTINUOUSLY);
        this.setKeepScreenOn(true);
    }
    
    public float getFps() {
    	return this.fps;
    }
    
    public float getTexUpdateTime() {
    	return this.texUpdateTime;
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	renderer.pause();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	renderer.resetUpdateTime();
    }
    
    public void setScreenLayout(int mode) {
    	renderer.setLayout(mode);
    }

    private final class ExtRenderer implements GLSurfaceView.Renderer {
    	private int vertexBuffer;
    	private int textureId;
    	
    	private int scaledWidth;
    	private int scaledHeight;
    	
    	/**
    	 * Set by setLayout on the caller's thread and read on the GL thread, so it is volatile.
    	 */
    	private volatile boolean dirty;

    	private ScreenLayout screenLayout;

    	public ExtRenderer() {}

		private void checkGlError(String op) {
			// glGetError reports one error flag per call, so the loop drains every pending error.
			for (int error = glGetError(); error != GL_NO_ERROR; error = glGetError()) {
				Log.e(LOGTAG, op + ": glError " + error);
			}
		}
		
		private void uploadTexCoords(boolean flipped) {
			// Both texture coordinate sets are always uploaded; the argument is not used.
			float[] texCoords = new float[] {
				0.0F, 0.0F,	0.0F, 1.0F,	1.0F, 1.0F,
				0.0F, 0.0F,	1.0F, 1.0F,	1.0F, 0.0F,
				0.0F, 1.0F, 0.0F, 0.0F,	1.0F, 0.0F,
				0.0F, 1.0F,	1.0F, 0.0F, 1.0F, 1.0F
			};
			
			// Holds 96 bytes: two sets of six vertices with two floats each, where the second set
			// is the first with the vertical coordinate flipped.
			FloatBuffer texCoordBuffer = ByteBuffer.allocateDirect(4 * 6 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
			texCoordBuffer.put(texCoords);
			texCoordBuffer.flip();

			// Texture coordinates fill bytes 96 to 191 of the array buffer, after the two position
			// sets.
			GLES20.glBufferSubData(GL_ARRAY_BUFFER, 4 * 6 * 4, 4 * 6 * 4, texCoordBuffer);
		}

		private final void updateVertices() {
	    	// Holds 48 bytes, one set of six two-float positions, written at the start of the
	    	// buffer.
	    	FloatBuffer bufferVertex = ByteBuffer.allocateDirect(3 * 4 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	    	
	    	
	    	
	    	// External display type 2 selects layout mode 4, and any other type selects mode 3.
	    	if (EmulatorSettings.extDisplayType == 2) {
	    		screenLayout.setLayoutMode(4);
	    	}
	    	else {
	    		screenLayout.setLayoutMode(3);
	    	}
	    	
			Quad quad = screenLayout.getQuad();
	    	LayoutState layout = screenLayout.getLayout();
	    	
	    	// Border is a percentage shrink; for example a border of 10 gives a scale of 0.9, scaling the
	    	// quad and the target size to 90%.
	    	float scale = 1.0f - (float)EmulatorSettings.extDisplayBorder / 100.0f;
	    	
	    	
	    	// Two triangles that cover the scaled quad, in the same vertex order as the texture
	    	// coordinates.
	    	float[] vertices = new float[] {
	    		quad.left * scale,	quad.top * scale,
	    		quad.left * scale,	quad.bottom * scale,
	    		quad.right * scale,	quad.bottom * scale,
	    		quad.left * scale,	quad.top * scale,
	    		quad.right * scale,	quad.bottom * scale,
	    		quad.right * scale,	quad.top * scale
	    	};

	    	ScreenRegion reg = layout.topRect;
	    	
	    	// For example, a top region of 800 by 600 with a border of 10 gives 720 by 540, which
	    	// onDrawFrame passes to native rendering.
	    	this.scaledWidth = (int)(reg.width * scale);
	    	this.scaledHeight = (int)(reg.height * scale);
	    	
	    	bufferVertex.put(vertices);
	    	bufferVertex.flip();
	    	
	    	// Overwrites bytes 0 to 47, the layout quad, and leaves the full-screen quad at byte
	    	// 48 untouched.
	    	GLES20.glBufferSubData(GL_ARRAY_BUFFER, 0, 3 * 4 * 4, bufferVertex);
	    }

		public void pause() {
    	}
    	
    	/**
    	 * Only modes 3 and 4 have any effect, and both just mark the layout dirty; the mode that
    	 * is actually applied is chosen in updateVertices from the display setting.
    	 */
    	public void setLayout(int mode) {
    		if (mode == 3 || mode == 4) {
    			this.dirty = true;
    		}
    	}

		public void resetUpdateTime() {
			texUpdateTime = 0.0f;
		}
		
		@Override
		public void onDrawFrame(GL10 gl) {
	    	// Vertices are rebuilt on the GL thread because glBufferSubData needs the current
	    	// context; setLayout only sets the flag. It is cleared first, so a request made during
	    	// the rebuild is kept for the next frame.
	    	if (dirty) {
	    		dirty = false;
	    		this.updateVertices();
	    	}

	    	glClear(GLES20.GL_COLOR_BUFFER_BIT);

	    	// The low bit of the screen setting selects 0 or 1, and the size is the border-scaled
	    	// top region from updateVertices.
	    	DraSticJNI.extfxRender(textureId, EmulatorSettings.extDisplayScreen & 1, 0, 6, scaledWidth, scaledHeight);
	    	
	    	// Unbinds the texture after the native drawing.
	    	GLES20.glBindTexture(GL_TEXTURE_2D, 0);
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
	    	glViewport(0, 0, width, height);

	    	glClearColor(0.f, 0.f, 0.f, 1.0f);
	    	checkGlError("init (" + width + "x" + height + ")");

	    	// Builds a layout for the new surface size, and setting dirty makes the next frame
	    	// rebuild the quad from it.
	    	screenLayout = new ScreenLayout(context, width, height, true);
	    	dirty = true;
	    	
			// A full-screen quad in normalized device coordinates, stored as the second position
			// set at byte 48.
			float[] vertices = new float[] {
					-1.0f,  1.0f,
					-1.0f, -1.0f,
					1.0f, -1.0f,
					-1.0f,  1.0f,
					1.0f, -1.0f,
					1.0f,  1.0f
		    };

			FloatBuffer bufferVertex = ByteBuffer.allocateDirect(3 * 4 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
			bufferVertex.put(vertices);
	    	bufferVertex.flip();
	    	
	    	GLES20.glBufferSubData(GL_ARRAY_BUFFER, 3 * 4 * 4, 3 * 4 * 4, bufferVertex);
	    	
            int sourceWidth, sourceHeight;

            // High-resolution 3D doubles the source size from 256 by 192.
            if (EmulatorSettings.gameHires3D) {
                sourceWidth = 512;
                sourceHeight = 384;
            }
            else {
                sourceWidth = 256;
                sourceHeight = 192;
            }

            DraSticJNI.extfxSetup(sourceWidth, sourceHeight, 0, 0, width, height);

	    	UiUtils.logDebug("Video:: External display 'onSurfaceChanged' " + width + "x" + height);
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			int width;
			int height;
			
			if (EmulatorSettings.gameHires3D) {
	    		width = 512;
	    		height = 384;
	    	}
	    	else {
	    		width = 256;
	    		height = 192;
	    	}

            DraSticJNI.extfxLoad(EmulatorSettings.getShaderPath(), 0, 96);

	    	GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

	    	int[] ids = new int[1];
	    	glGenTextures(1, ids, 0);
	    	
	    	textureId = ids[0];

	    	GLES20.glBindTexture(GL_TEXTURE_2D, textureId);
	    	
	    	int internalFormat;
	    	int format;
	    	int type;	    	
	    	
	    	// Uses 32-bit RGBA by default; the 16-bit option uses RGB 565, which matches the
	    	// surface format.
	    	if (!EmulatorSettings.gameGlUse16Bit) {	    		
	    		internalFormat = GL_RGBA;
		    	format = GL_RGBA;
		    	type = GL_UNSIGNED_BYTE;   		
	    	}
	    	else {
	    		internalFormat = GL_RGB;
	    		format = GL_RGB;
		    	type = GL_UNSIGNED_SHORT_5_6_5;	    		
	    	}

	    	// Passing null data allocates the texture storage with no initial contents.
	    	GLES20.glTexImage2D(GL_TEXTURE_2D, 0, internalFormat, width, height, 0,  format, type, null);

	    	GLES20.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
	        GLES20.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
	    	GLES20.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
	        GLES20.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);

	        ids = new int[1];
	    	glGenBuffers(1, ids, 0);

	    	vertexBuffer = ids[0];

	    	glBindBuffer(GL_ARRAY_BUFFER, vertexBuffer);
            int maxVertexCount = 6;

            // two sets of vertex positions
	    	int bufferLength = 4 * maxVertexCount * 4;

	    	// two sets of texture coordinates
	    	bufferLength += 4 * maxVertexCount * 4;

	    	// Allocates 192 bytes with no data; the two position sets and the texture coordinates
	    	// are written into it later with sub-data calls.
	    	glBufferData(GL_ARRAY_BUFFER, bufferLength, null, GL_STATIC_DRAW);

	    	uploadTexCoords(false);
	    	
			GLES20.glEnable(GL_BLEND);
			GLES20.glBindTexture(GL_TEXTURE_2D, 0);
			
			// Marks the layout dirty so the first frame builds the quad; the value 4 only has to
			// pass the filter in setLayout.
			this.setLayout(4);
			
			UiUtils.logDebug("Video:: External display 'onSurfaceCreated'");
		}
    }
}
