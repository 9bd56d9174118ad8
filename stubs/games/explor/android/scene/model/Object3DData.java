/*
 * Stand-in for the 3D library's loaded object (see Scene): the triangles of a model file, three floats a vertex, which
 * centerAndScale moves and scales; the rotation is kept as given. There is no texture to load: nothing is drawn.
 */
package games.explor.android.scene.model;

public class Object3DData {

    private final String id;
    private final float[] vertices;
    private float[] rotation = new float[3];

    public Object3DData(String id, float[] vertices) {
        this.id = id;
        this.vertices = vertices;
    }

    public float[] getVertices() {
        return vertices;
    }

    public void loadTexture() {
    }

    /** Scales the object so that its largest side is maxSize, and moves the centre of its bounds to position. */
    public Object3DData centerAndScale(float maxSize, float[] position) {
        float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int i = 0; i < vertices.length; i++) {
            min[i % 3] = Math.min(min[i % 3], vertices[i]);
            max[i % 3] = Math.max(max[i % 3], vertices[i]);
        }
        float largest = Math.max(max[0] - min[0], Math.max(max[1] - min[1], max[2] - min[2]));
        float scale = largest > 0f ? maxSize / largest : 1f;
        for (int i = 0; i < vertices.length; i++) {
            vertices[i] = (vertices[i] - (min[i % 3] + max[i % 3]) / 2f) * scale + position[i % 3];
        }
        return this;
    }

    /** Degrees around x, y and z */
    public Object3DData setRotation(float[] rotation) {
        this.rotation = rotation;
        return this;
    }
}
