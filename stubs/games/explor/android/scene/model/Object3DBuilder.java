/*
 * Stand-in for the 3D library's model loader (see Scene): it reads the triangles of an OBJ file (v and f lines),
 * an ASCII STL file (vertex lines) or a COLLADA file (the first <float_array> of positions and the <p> indices of
 * its first <triangles>) on a background thread, and answers on the main looper.
 */
package games.explor.android.scene.model;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Object3DBuilder {

    public interface Callback {
        void onLoadComplete(List<Object3DData> datas);

        void onBuildComplete(List<Object3DData> datas);

        void onLoadError(Exception ex);

        void onBuildProgress(int progress);
    }

    public static void loadV6AsyncParallel(URI modelUri, String id, Callback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                List<Object3DData> objects = Collections.singletonList(new Object3DData(id, read(new File(modelUri))));
                main.post(() -> {
                    callback.onLoadComplete(objects);
                    callback.onBuildProgress(100);
                    callback.onBuildComplete(objects);
                });
            } catch (Exception e) {
                main.post(() -> callback.onLoadError(e));
            }
        }).start();
    }

    private static float[] read(File file) throws Exception {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        String name = file.getName().toLowerCase();
        List<float[]> points = new ArrayList<>();
        List<Integer> indices = new ArrayList<>();
        if (name.endsWith(".obj")) {
            for (String line : text.split("\n")) {
                String[] words = line.trim().split("\\s+");
                if (words[0].equals("v")) {
                    points.add(new float[]{Float.parseFloat(words[1]), Float.parseFloat(words[2]), Float.parseFloat(words[3])});
                } else if (words[0].equals("f")) {
                    for (int i = 2; i + 1 < words.length; i++) { // a polygon is a fan of triangles
                        for (String corner : new String[]{words[1], words[i], words[i + 1]}) {
                            int index = Integer.parseInt(corner.split("/")[0]);
                            indices.add(index > 0 ? index - 1 : points.size() + index);
                        }
                    }
                }
            }
        } else if (name.endsWith(".stl")) {
            Matcher vertex = Pattern.compile("vertex\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)").matcher(text);
            while (vertex.find()) {
                indices.add(points.size());
                points.add(new float[]{Float.parseFloat(vertex.group(1)), Float.parseFloat(vertex.group(2)), Float.parseFloat(vertex.group(3))});
            }
        } else if (name.endsWith(".dae")) {
            Matcher positions = Pattern.compile("<float_array[^>]*>([^<]*)<").matcher(text);
            Matcher triangles = Pattern.compile("<triangles.*?</triangles>", Pattern.DOTALL).matcher(text);
            if (positions.find() && triangles.find()) {
                String[] values = positions.group(1).trim().split("\\s+");
                for (int i = 0; i + 2 < values.length; i += 3) {
                    points.add(new float[]{Float.parseFloat(values[i]), Float.parseFloat(values[i + 1]), Float.parseFloat(values[i + 2])});
                }
                // each corner has one index per input (vertex, normal...); the vertex comes first
                int stride = Math.max(1, triangles.group().split("<input", -1).length - 1);
                Matcher corners = Pattern.compile("<p>([^<]*)</p>").matcher(triangles.group());
                String[] numbers = corners.find() ? corners.group(1).trim().split("\\s+") : new String[0];
                for (int i = 0; i + stride <= numbers.length; i += stride) {
                    indices.add(Integer.parseInt(numbers[i]));
                }
            }
        } else {
            throw new IllegalArgumentException("Unknown model format: " + file.getName());
        }
        if (indices.isEmpty()) {
            throw new IllegalArgumentException("No triangles in " + file.getName());
        }
        float[] vertices = new float[indices.size() * 3];
        for (int i = 0; i < indices.size(); i++) {
            System.arraycopy(points.get(indices.get(i)), 0, vertices, i * 3, 3);
        }
        return vertices;
    }
}
