package app.camera;

/**
 * One typed Reference profile of recipe132_render_recipes.json, as ReferenceCatalog.parseProfile
 * checked it: the identity (projectCameraID, activeInternalBackendCode, pipelinePresetID), the
 * source catalog layer and the 29 operation templates in canonical stage order.
 */
public final class CameraProfile {
    public final I1.t_2 identity;
    public final I1.t_2 sourceCatalogLayer;
    public final I1.p_2 operationTemplates;

    public CameraProfile(I1.t_2 identity, I1.t_2 sourceCatalogLayer, I1.p_2 operationTemplates) {
        this.identity = identity;
        this.sourceCatalogLayer = sourceCatalogLayer;
        this.operationTemplates = operationTemplates;
    }
}
