/*
 * Defines the blend and effect modes as GLSL snippet templates, some written inline and others
 * read from raw resources while the enum is initialised. getFormula turns one template into code
 * by replacing the argN placeholders and the word target with the caller's expressions.
 * constructFormulas chains several templates into an if / else-if ladder that picks a branch by
 * comparing an enabler expression against each constant's ordinal. constructDependencies
 * separately gathers the helper sources the chosen modes declare, with duplicates removed and
 * sorted by position, so the caller gets the helper code and the branch code as two strings.
 */
package tv.dalvorio.dalvorio.opengl;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.application.BaseApplication;

public enum OverlayType {
    normal("target = mix(arg0, arg1, arg2);"),
    partialSobel(loadRaw(R.raw.partial_sobel)) {
        @Override
        protected GLDependency[] includes() {
            return new GLDependency[] {
                    OpenglPackage.getGLDep_RGB2HSV(),
                    OpenglPackage.getGLDep_ColorBlockDetect(),
                    OpenglPackage.getGLDep_InverseColor()
            };
        }
    },
    sobelSepia(loadRaw(R.raw.sobel_sepia)) {
        @Override
        protected GLDependency[] includes() {
            return new GLDependency[] {
                    OpenglPackage.getGLDep_InverseColor()
            };
        }
    },
    screen("target = vec4(1.0) - (vec4(1.0) - arg0) * (vec4(1.0) - arg1);"),
    add("target = min(vec4(1.0), arg0 + arg1);"),
    multiply("target = arg0 * arg1;"),
    overlay("target = vec4(overlay(arg0.r, arg1.r), overlay(arg0.g, arg1.g), overlay(arg0.b, arg1.b), 1);") {
        @Override
        protected GLDependency[] includes() {
            return new GLDependency[] {
                    OpenglPackage.getGLDep_OverlayFloat()
            };
        }
    },
    color(
            "vec3 hsvBase = rgb2hsv(vec3(arg0.r, arg0.g, arg0.b));\n" +
            "vec3 hsvOverlay = rgb2hsv(vec3(arg1.r, arg1.g, arg1.b));\n" +
            " hsvOverlay.z = hsvBase.z;\n" +
            " vec3 rgb = hsv2rgb(hsvOverlay);\n" +
            " target = vec4(rgb.r, rgb.g, rgb.b, 1.0);\n"
    ) {
        @Override
        protected GLDependency[] includes() {
            return new GLDependency[] {
                    OpenglPackage.getGLDep_HSV2RGB(),
                    OpenglPackage.getGLDep_RGB2HSV()
            };
        }
    },
    edgeDetect(loadRaw(R.raw.edge_detect)) {
        @Override
        protected GLDependency[] includes() {
            return new GLDependency[] {
                OpenglPackage.getGLDep_InverseColor()
            };
        }
    },

    colorBlock(loadRaw(R.raw.color_block)) {
        @Override
        protected GLDependency[] includes() {
            return new GLDependency[] {
                    OpenglPackage.getGLDep_RGB2HSV()
            };
        }
    },
    stealth(loadRaw(R.raw.stealth));

    /**
     * Template text using arg0, arg1 and so on, plus the word target; it stays null if loading a
     * raw resource failed.
     */
    private String formula;

    OverlayType(String formula) {
        this.formula = formula;
    }

    /**
     * Name that parse matches against; it defaults to the constant's own name.
     */
    protected String overlayName() {
        return name();
    }

    /**
     * Helper sources this mode needs; null means none, and constructDependencies skips null.
     */
    protected GLDependency[] includes() {
        return null;
    }

    /**
     * Placeholders are replaced in index order and target is replaced last, so any argument text
     * containing the word target is rewritten too. For example, normal with target "c" and args
     * "a", "b", "0.5" yields "c = mix(a, b, 0.5);".
     */
    public String getFormula(String target, String... args) {
        String f = formula;
        for (int i = 0; i < args.length; i++) {
            String ph = String.format("arg%d", i);
            f = f.replaceAll(ph, args[i]);
        }
        return f.replaceAll("target", target);
    }

    /**
     * A null or empty name gives normal, while a non-empty name that matches no mode throws.
     */
    public static OverlayType parse(String name) {

        if (!TextUtils.isEmpty(name)) {
            for (OverlayType t : values()) {
                if (name.equals(t.overlayName())) {
                    return t;
                }
            }
            throw new IllegalArgumentException();
        } else {
            return normal;
        }
    }

    /**
     * Branch numbers come from ordinal(), so reordering the constants changes the value the
     * enabler must hold. For example, [normal, multiply] with enabler "m" gives "if (m == 0) {...}
     * else if (m == 5) {...}". An empty list yields just a newline.
     */
    public static String constructFormulas(List<OverlayType> types, String target, String enabler, String... args) {
        StringBuilder sb = new StringBuilder();
        for (OverlayType t : types) {
            if (sb.length() > 0) {
                sb.append(" else ");
            }
            sb.append("if (").append(enabler).append(" == ").append(t.ordinal()).append(") {\n");
            sb.append(t.getFormula(target, args)).append("\n");
            sb.append("}");
        }
        sb.append("\n");
        return sb.toString();
    }

    public static String constructDependencies(List<OverlayType> types) {
        StringBuilder sb = new StringBuilder();
        // The set drops an include that several modes share when the returned objects are equal,
        // so it is emitted once.
        Set<GLDependency> dependencies = new HashSet<GLDependency>();
        for (OverlayType t : types) {
            GLDependency[] includes = t.includes();
            if (includes != null) {
                dependencies.addAll(Arrays.asList(includes));
            }
        }
        List<GLDependency> sorted = new ArrayList<GLDependency>(dependencies);
        // Ascending getPosition decides the output order, so a helper with a lower position is
        // written before one with a higher position.
        Collections.sort(sorted, (lhs, rhs) -> lhs.getPosition() - rhs.getPosition());
        for (GLDependency dep : sorted) {
            sb.append(dep.getValue()).append('\n');
        }
        return sb.toString();
    }

    /**
     * Same ladder as the list overload, but over every constant in declaration order.
     */
    public static String constructFormulas(String target, String enabler, String... args) {
        StringBuilder sb = new StringBuilder();
        for (OverlayType t : values()) {
            if (sb.length() > 0) {
                sb.append(" else ");
            }
            sb.append("if (").append(enabler).append(" == ").append(t.ordinal()).append(") {\n");
            sb.append(t.getFormula(target, args)).append("\n");
            sb.append("}");
        }
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Runs during enum static initialisation, so BaseApplication.getInstance() must already be
     * usable when OverlayType is first touched. Each line gets a newline appended, and an
     * IOException leaves the result null.
     */
    private static String loadRaw(int resId) {
        InputStream inputStream = BaseApplication.getInstance().getResources().openRawResource(resId);
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        String line;
        StringBuilder body = new StringBuilder();
        String shaderSource = null;
        try (BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
            while ((line = bufferedReader.readLine()) != null) {
                body.append(line);
                body.append('\n');
            }
            shaderSource = body.toString();
        } catch (IOException e) {
        }
        return shaderSource;
    }
}
