/*
 * Looks up the GLES20 attribute and uniform locations a recipe shader may use, once per linked
 * program, and keeps them in final fields. Draw code can then set values without repeating the
 * name lookups. Only aPosition is required. Every other name may be absent, in which case GL
 * returns -1, and setting a uniform at location -1 is silently ignored by GL. Like any GLES20
 * call, construction needs a current GL context on the calling thread.
 */
package app.camera;

import android.opengl.GLES20;

import java.io.IOException;

/**
 * リンク済みの GPU プログラム 1 つ分の attribute / uniform location を取得して保持する。
 * aPosition が見つからない場合は IOException を送出する。
 */
public final class ShaderLocations {

    public final int programHandle;
    public final int positionLocation;
    public final int textureCoordinateLocation;
    public final int inputTextureLocation;
    public final int secondInputTextureLocation;
    public final int thirdInputTextureLocation;
    public final int fourthInputTextureLocation;

    public final int assetTextureLocation;
    public final int assetSizeLocation;
    public final int outputSizeLocation;
    public final int inputSizeLocation;
    public final int textureTransformLocation;
    public final int delta0Location;
    public final int delta1Location;
    public final int regionOriginLocation;
    public final int powerLocation;
    public final int timeLocation;
    public final int enabledLocation;
    public final int logicalYFlipLocation;
    public final int spriteCountLocation;
    public final int spriteRectsLocation;
    public final int spriteTilesLocation;
    public final int starCandidateCountLocation;
    /**
     * Holds the locations of uStarCandidate0 through uStarCandidate7, indexed by the numeric
     * suffix.
     */
    public final int[] starCandidateLocations;

    /**
     * Holds the locations of uHaldTexture0 through uHaldTexture3, indexed by the numeric suffix.
     */
    public final int[] haldTextureLocations;
    public final int haldWeightsLocation;

    public ShaderLocations(int programHandle) {
        this.programHandle = programHandle;
        positionLocation = queryRequiredAttributeLocation(programHandle, "aPosition");
        // Optional attributes and uniforms keep -1 when the program lacks them, and construction
        // continues.
        textureCoordinateLocation = GLES20.glGetAttribLocation(programHandle, "aTextureCoordinate");
        inputTextureLocation = GLES20.glGetUniformLocation(programHandle, "uInputTexture");
        secondInputTextureLocation = GLES20.glGetUniformLocation(programHandle, "uSecondInputTexture");
        thirdInputTextureLocation = GLES20.glGetUniformLocation(programHandle, "uThirdInputTexture");
        fourthInputTextureLocation = GLES20.glGetUniformLocation(programHandle, "uFourthInputTexture");
        assetTextureLocation = GLES20.glGetUniformLocation(programHandle, "uAssetTexture");
        assetSizeLocation = GLES20.glGetUniformLocation(programHandle, "uAssetSize");
        outputSizeLocation = GLES20.glGetUniformLocation(programHandle, "uOutputSize");
        inputSizeLocation = GLES20.glGetUniformLocation(programHandle, "uInputSize");
        textureTransformLocation = GLES20.glGetUniformLocation(programHandle, "uTextureTransform");
        delta0Location = GLES20.glGetUniformLocation(programHandle, "uDelta0");
        delta1Location = GLES20.glGetUniformLocation(programHandle, "uDelta1");
        regionOriginLocation = GLES20.glGetUniformLocation(programHandle, "uRegionOrigin");
        powerLocation = GLES20.glGetUniformLocation(programHandle, "uPower");
        timeLocation = GLES20.glGetUniformLocation(programHandle, "uTime");
        enabledLocation = GLES20.glGetUniformLocation(programHandle, "uEnabled");
        logicalYFlipLocation = GLES20.glGetUniformLocation(programHandle, "uLogicalYFlip");
        spriteCountLocation = GLES20.glGetUniformLocation(programHandle, "uSpriteCount");
        // Querying element [0] gives the array's base location, through which the whole array is
        // set with a count.
        spriteRectsLocation = GLES20.glGetUniformLocation(programHandle, "uSpriteRects[0]");
        spriteTilesLocation = GLES20.glGetUniformLocation(programHandle, "uSpriteTiles[0]");
        starCandidateCountLocation = GLES20.glGetUniformLocation(programHandle, "uStarCandidateCount");
        starCandidateLocations = new int[8];
        for (int index = 0; index < starCandidateLocations.length; ++index) {
            starCandidateLocations[index] = GLES20.glGetUniformLocation(programHandle, "uStarCandidate" + index);
        }
        haldTextureLocations = new int[4];
        for (int index = 0; index < haldTextureLocations.length; ++index) {
            haldTextureLocations[index] = GLES20.glGetUniformLocation(programHandle, "uHaldTexture" + index);
        }
        haldWeightsLocation = GLES20.glGetUniformLocation(programHandle, "uHaldWeights");
    }

    /**
     * Returns the attribute location, or throws when GL reports -1 because the name is not an
     * active attribute of the program.
     */
    private static int queryRequiredAttributeLocation(int programHandle, String name) {
        int location = GLES20.glGetAttribLocation(programHandle, name);
        if (location < 0) {
            // コンストラクタに throws を付けずに IOException をそのまま送出する。
            throw ShaderLocations.<RuntimeException>throwUnchecked(
                new IOException("GPU recipe shader location is missing"));
        }
        return location;
    }

    /**
     * The cast to T is erased, so the checked exception leaves unwrapped. The RuntimeException
     * return type only lets callers write throw for flow analysis; nothing is ever returned.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
