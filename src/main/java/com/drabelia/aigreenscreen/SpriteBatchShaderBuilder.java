/*
 * Builds a fragment shader from whichever effects are currently switched on. Worker threads add or
 * remove effect symbols and set control values on the singleton. The render thread takes a
 * snapshot of the symbols and builds the shader source from it. The build walks the geometric
 * effects first, then the colour order (colour effects, generated country looks, finishing
 * effects), declares a float uniform for each control of a chosen effect, and wraps each chosen
 * snippet in a fixed main(). After compiling, the caller sets those uniforms from the control map,
 * so a control change needs no rebuild but a symbol change does.
 */
package com.drabelia.aigreenscreen;

import com.badlogic.gdx.utils.Array;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide set of effect symbols and named float controls, turned into a SpriteBatch-compatible
 * shader pair. Each defined symbol adds one GLSL snippet to the fragment shader; each control is a
 * "uniform float" of the same name, which callers set from getControls(). With no symbol the
 * fragment shader passes the texture through. Output is always opaque.
 * Worker threads change symbols and controls while the render thread reads them, so both live in
 * concurrent collections.
 */
public class SpriteBatchShaderBuilder {
    /**
     * Set once by getInstance() and then shared by every caller for the life of the process.
     */
    static SpriteBatchShaderBuilder instance;

    /**
     * Iteration order of this set never matters: getFragmentSource() follows the order of the
     * effect tables, not the order in which symbols were defined.
     */
    final Set<String> symbols = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Control name to value. Entries outlive their effect's symbol, so a value set before the
     * effect is turned on is still there when its uniform first appears in a rebuilt shader.
     */
    final ConcurrentHashMap<String, Float> controls = new ConcurrentHashMap<>();

    /**
     * Same attributes, uniforms and varyings as libGDX's default SpriteBatch shader.
     */
    static final String VERTEX_SOURCE = "attribute vec4 a_position;\n"
            + "attribute vec4 a_color;\n"
            + "attribute vec2 a_texCoord0;\n"
            + "uniform mat4 u_projTrans;\n"
            + "varying vec4 v_color;\n"
            + "varying vec2 v_texCoords;\n"
            + "void main() {\n"
            + "    v_color = a_color;\n"
            + "    v_color.a = v_color.a * (255.0 / 254.0);\n"
            + "    v_texCoords = a_texCoord0;\n"
            + "    gl_Position = u_projTrans * a_position;\n"
            + "}\n";

    /**
     * Declarations and helpers that read no optional texture: src() samples u_texture with mirrored
     * repeat, so distorted coordinates outside 0..1 stay valid whatever the texture's wrap mode.
     * iAspect is width / height; effect code works in p = (uv - 0.5) * (iAspect, 1).
     */
    static final String FRAGMENT_HEADER = "#ifdef GL_ES\n"
            + "#ifdef GL_FRAGMENT_PRECISION_HIGH\n"
            + "precision highp float;\n"
            + "#else\n"
            + "precision mediump float;\n"
            + "#endif\n"
            + "#endif\n"
            + "varying vec4 v_color;\n"
            + "varying vec2 v_texCoords;\n"
            + "uniform sampler2D u_texture;\n"
            + "uniform float iGlobalTime;\n"
            + "uniform float iAspect;\n"
            + "uniform vec2 u_resmult;\n"
            + "vec3 src(vec2 q) { return texture2D(u_texture, 1.0 - abs(1.0 - mod(q, 2.0))).rgb; }\n"
            + "vec2 rot(vec2 q, float a) { return vec2(cos(a) * q.x - sin(a) * q.y, sin(a) * q.x + cos(a) * q.y); }\n"
            + "float ang(vec2 q) { return atan(q.y, q.x + 0.0001); }\n"
            + "float lum(vec3 c) { return dot(c, vec3(0.299, 0.587, 0.114)); }\n"
            + "vec3 rgb2hsv(vec3 c) {\n"
            + "    vec4 k = vec4(0.0, -1.0 / 3.0, 2.0 / 3.0, -1.0);\n"
            + "    vec4 a = mix(vec4(c.bg, k.wz), vec4(c.gb, k.xy), step(c.b, c.g));\n"
            + "    vec4 b = mix(vec4(a.xyw, c.r), vec4(c.r, a.yzx), step(a.x, c.r));\n"
            + "    float d = b.x - min(b.w, b.y);\n"
            + "    return vec3(abs(b.z + (b.w - b.y) / (6.0 * d + 0.0001)), d / (b.x + 0.0001), b.x);\n"
            + "}\n"
            + "vec3 hsv2rgb(vec3 c) {\n"
            + "    vec3 q = abs(fract(c.xxx + vec3(1.0, 2.0 / 3.0, 1.0 / 3.0)) * 6.0 - 3.0);\n"
            + "    return c.z * mix(vec3(1.0), clamp(q - 1.0, 0.0, 1.0), c.y);\n"
            + "}\n"
            + "vec3 pal(float x) { return 0.5 + 0.5 * cos(6.2832 * (x + vec3(0.0, 0.33, 0.67))); }\n"
            + "float plasma(vec2 q, float tt) {\n"
            + "    return 0.25 * (sin(q.x + tt) + sin(q.y * 1.3 - tt * 0.7) + sin((q.x + q.y) * 0.7 + tt * 1.1)\n"
            + "            + sin(length(q) * 1.5 - tt * 1.3));\n"
            + "}\n"
            + "vec3 tri(float x, vec3 a, vec3 b, vec3 c) { return x < 0.3333 ? a : (x < 0.6667 ? b : c); }\n";

    /**
     * Emitted only when a defined symbol uses them, so u_texture_noise (unit 2) is active only
     * then. tgrain gives screen-fixed grain whose size grows with size (0..1), new every 1/15 s.
     */
    static final String NOISE_HELPERS = "uniform sampler2D u_texture_noise;\n"
            + "vec3 tnoise(vec2 q) { return texture2D(u_texture_noise, q).rgb; }\n"
            + "vec3 tgrain(vec2 q, float size) {\n"
            + "    return tnoise(q * u_resmult * (0.25 + 4.0 * (1.0 - size))\n"
            + "            + fract(vec2(0.6180339, 0.3819661) * floor(iGlobalTime * 15.0)));\n"
            + "}\n";

    /**
     * Geometric effects: {symbol, controls, GLSL}. They run in this order and move p, the
     * sampling position. t is the time in seconds; sh multiplies the sampled colour; fs and fd are
     * the flow speed and distance factors (1 unless FLOWIMPACTMOD); pf is p before the flows, used
     * by the flow modifiers to scale the flow per pixel.
     */
    static final String[][] UV_EFFECTS = {
        {"FLOWIMPACTMOD", "FLOW_SPEED FLOW_DISTANCE", "fs = 2.0 * FLOW_SPEED; fd = 2.0 * FLOW_DISTANCE;"},
        {"FLOWFULLZOOM", "", "p /= 1.0 + 0.5 * fd * (0.5 - 0.5 * cos(t * fs * 0.8)); p += 0.01 * fd * sin(p.yx * 9.0 + t * fs * 2.0);"},
        {"FLOWBGRZOOM", "", "p /= 1.0 + 0.5 * fd * (0.5 - 0.5 * cos(t * fs * 0.8)) * smoothstep(0.15, 0.6, length(p));"},
        {"FLOWBUBBLEZOOM", "", "p /= 1.0 + fd * (0.5 - 0.5 * cos(t * fs * 0.8)) * (1.0 - smoothstep(0.0, 0.45, length(p)));"},
        {"FLOWDREAMZOOM", "", "float ft = t * fs * 0.5; p /= 1.0 + 0.3 * fd * (0.5 - 0.5 * cos(ft));"
                + " p += 0.025 * fd * vec2(sin(p.y * 5.0 + ft * 1.3), cos(p.x * 5.0 + ft));"},
        {"FLOWTWOWAYZOOM", "", "float z = 0.25 * fd * sin(t * fs * 0.8); p *= exp(vec2(-z, z));"},
        {"FLOWZOOMOUT", "", "p *= 1.0 + 0.5 * fd * (0.5 - 0.5 * cos(t * fs * 0.8));"},
        {"FLOWHORIZONTALWIDEEXPANDER", "", "p.x /= 1.0 + 0.5 * fd * (0.5 - 0.5 * cos(t * fs * 0.8));"},
        {"FLOWHORIZONTALNARROWEXPANDER", "", "p.x /= 1.0 + fd * (0.5 - 0.5 * cos(t * fs * 0.8)) * exp(-p.x * p.x * 40.0);"},
        {"FLOWHORIZONTALCOMPRESSOR", "", "p.x *= 1.0 + 0.5 * fd * (0.5 - 0.5 * cos(t * fs * 0.8));"},
        {"FLOWVERTICALEXPANDER", "", "p.y /= 1.0 + 0.5 * fd * (0.5 - 0.5 * cos(t * fs * 0.8));"},
        {"FLOWVERTICALWILDEXPANDER", "", "p.y /= 1.0 + fd * (0.5 - 0.5 * cos(t * fs * 0.8)) * (0.5 + 0.5 * sin(p.x * 9.0 + t * fs * 2.0));"},
        {"FLOWVERTICALCOMPRESSOR", "", "p.y *= 1.0 + 0.5 * fd * (0.5 - 0.5 * cos(t * fs * 0.8));"},
        {"FLOWWAVES", "", "p += 0.02 * fd * sin(p.yx * 10.0 + t * fs * vec2(2.0, 1.7));"},
        {"FLOWBUSYWAVES", "", "p += 0.012 * fd * sin(p.yx * 35.0 + t * fs * vec2(6.0, 5.3));"},
        {"FLOWMONSTERWAVES", "", "p += 0.07 * fd * sin(p.yx * 3.5 + t * fs * vec2(1.1, 0.9));"},
        {"FLOWTINYRIPPLES", "", "float r = length(p); p += p / (r + 0.001) * 0.008 * fd * sin(r * 90.0 - t * fs * 6.0);"},
        // Texture v grows downwards, so sampling from above (smaller p.y) lets the picture sag.
        {"FLOWMELTDOWN", "", "p.y -= fd * (0.5 - 0.5 * cos(t * fs * 0.5)) * (0.2 + 0.15 * sin(p.x * 17.0) * sin(p.x * 5.3 + 1.0)) * (p.y + 0.5);"},
        {"FLOWBLOWUP", "", "float r = length(p); float z = (0.5 - 0.5 * cos(t * fs * 0.8)) * (0.6 + 0.4 * sin(ang(p) * 7.0 + 1.0));"
                + " p *= max(0.0, r - 0.2 * fd * z) / (r + 0.0001);"},
        {"FLOWHUEMOD", "FLOW_HUE_SELECT FLOW_HUE_DISPLACEMENT", "vec3 h = rgb2hsv(src(pf / A + 0.5));"
                + " float d = abs(fract(h.x - FLOW_HUE_SELECT + 0.5) - 0.5);"
                + " p = mix(pf, p, 2.0 * FLOW_HUE_DISPLACEMENT * (1.0 - smoothstep(0.05, 0.2, d)) * smoothstep(0.0, 0.3, h.y));"},
        {"FLOWVALUEMOD", "FLOW_VALUE_BOOST", "p = mix(pf, p, clamp(FLOW_VALUE_BOOST * rgb2hsv(src(pf / A + 0.5)).z, 0.0, 2.0));"},
        {"SHAKE", "SHAKE_PLANAR SHAKE_ZOOM", "p = p * (1.0 - 0.12 * SHAKE_ZOOM * (0.5 + 0.5 * sin(t * 19.0) * sin(t * 7.3)))"
                + " + 0.04 * SHAKE_PLANAR * vec2(sin(t * 31.0) * sin(t * 11.3), sin(t * 27.0 + 1.3) * sin(t * 9.1));"},
        {"SEASICK", "SEASICK_SPEED SEASICK_SCALE", "float w = t * (0.3 + 2.0 * SEASICK_SPEED);"
                + " p = rot(p, 0.12 * SEASICK_SCALE * sin(w)) * (1.0 - 0.1 * SEASICK_SCALE);"
                + " p += SEASICK_SCALE * (vec2(0.03 * sin(w * 0.7), 0.05 * sin(w * 1.3)) + 0.01 * sin(p.yx * 6.0 + w));"},
        {"GRID", "GRID_COUNT", "float n = 1.0 + floor(GRID_COUNT * 16.0); vec2 g = fract((p / A + 0.5) * n); vec2 e = min(g, 1.0 - g);"
                + " sh *= 0.5 + 0.5 * smoothstep(0.0, 0.03, min(e.x, e.y)); p = (g - 0.5) * A;"},
        {"MIDDLEREPEATER", "", "p = (fract(p / A * 3.0 + 0.5) - 0.5) * A * 0.5;"},
        {"ZOOMINGREPEATER", "", "p *= 2.0 + 1.5 * sin(t * 0.4);"},
        {"MIRRORX", "", "p.x = -abs(p.x);"},
        {"KALEIDOSCOPE1", "KALEIDOSCOPE1_SIDES KALEIDOSCOPE1_SCALE", "float s = 3.14159 / (3.0 + floor(KALEIDOSCOPE1_SIDES * 9.0));"
                + " float a = abs(mod(ang(p) + t * 0.3, 2.0 * s) - s); p = length(p) * vec2(cos(a), sin(a)) * (0.5 + 4.0 * KALEIDOSCOPE1_SCALE);"},
        {"KALEIDOSCOPE2", "KALEIDOSCOPE2_SIDES KALEIDOSCOPE2_SCALE", "float s = 3.14159 / (3.0 + floor(KALEIDOSCOPE2_SIDES * 9.0));"
                + " float a = abs(mod(ang(p), 2.0 * s) - s);"
                + " p = length(p) * vec2(cos(a), sin(a)) * (0.2 + 2.0 * KALEIDOSCOPE2_SCALE) + 0.15 * vec2(sin(t * 0.21), cos(t * 0.17));"},
        {"ROTATE", "ROTATE_SPEED", "p = rot(p, t * ROTATE_SPEED * 2.0);"},
        {"SCALE", "SCALE_SPEED SCALE_MAGNITUDE", "p /= 1.0 + SCALE_MAGNITUDE * (0.5 - 0.5 * cos(t * SCALE_SPEED * 6.2832));"},
        {"BIGSWIRL", "BIGSWIRL_SPEED BIGSWIRL_SCALE", "p = rot(p, 2.0 * BIGSWIRL_SCALE * sin(t * BIGSWIRL_SPEED) * (1.0 - smoothstep(0.0, 0.8, length(p))));"},
        {"MIDDLESWIRL", "MIDDLESWIRL_SPEED MIDDLESWIRL_SCALE", "p = rot(p, 4.0 * MIDDLESWIRL_SCALE * sin(t * MIDDLESWIRL_SPEED * 2.0) * (1.0 - smoothstep(0.0, 0.35, length(p))));"},
        {"BUBBLE", "BUBBLE_SIZE", "float R = 0.1 + 0.4 * BUBBLE_SIZE; float r = length(p);"
                + " if (r < R) { p *= 0.45 + 0.55 * r * r / (R * R); sh *= 1.0 + 0.3 * smoothstep(0.7 * R, R, r); }"},
        {"HCYLINDER", "CYLINDER_HEIGHT", "float s = 0.2 + 0.79 * CYLINDER_HEIGHT; float y = clamp(p.y * 2.0, -1.0, 1.0) * s;"
                + " p.y = 0.5 * asin(y) / asin(s); sh *= 0.4 + 0.6 * sqrt(1.0 - y * y);"},
        {"VCYLINDER", "CYLINDER_WIDTH", "float s = 0.2 + 0.79 * CYLINDER_WIDTH; float x = clamp(p.x * 2.0 / A.x, -1.0, 1.0) * s;"
                + " p.x = 0.5 * A.x * asin(x) / asin(s); sh *= 0.4 + 0.6 * sqrt(1.0 - x * x);"},
        {"FLOWER1", "FLOWER1_SIZE", "p *= 1.0 + 0.12 * sin(8.0 * ang(p)) * (1.0 - smoothstep(0.0, 0.15 + 0.6 * FLOWER1_SIZE, length(p)));"},
        {"FLOWER2", "FLOWER2_SIZE", "p *= 1.0 + 0.45 * sin(5.0 * ang(p)) * (1.0 - smoothstep(0.0, 0.15 + 0.6 * FLOWER2_SIZE, length(p)));"},
        {"FLOWER3", "FLOWER3_SIZE", "p *= 1.0 + 0.25 * sin(6.0 * ang(p) + t * 2.0) * (0.6 + 0.4 * sin(t))"
                + " * (1.0 - smoothstep(0.0, 0.15 + 0.6 * FLOWER3_SIZE, length(p)));"},
        // Pushes each pixel along the rotated brightness gradient, so edges grow vein-like streaks.
        {"NEURAL", "NEURAL_DIRECTION NEURAL_DISTANCE", "vec2 u = p / A + 0.5; vec2 e = vec2(0.006, 0.0);"
                + " vec2 g = vec2(lum(src(u + e)) - lum(src(u - e)), lum(src(u + e.yx)) - lum(src(u - e.yx)));"
                + " p += rot(g, NEURAL_DIRECTION * 6.2832) * NEURAL_DISTANCE * 0.5 * (0.75 + 0.25 * sin(t * 2.0));"},
        {"LINEGLITCH", "LINEGLITCH_WIDTH LINEGLITCH_HEIGHT", "float b = floor((p.y + 0.5) * (4.0 + 60.0 * (1.0 - LINEGLITCH_HEIGHT)));"
                + " vec3 r = tnoise(vec2(b * 0.173, floor(t * 10.0) * 0.291)); p.x += step(0.6, r.x) * (r.y - 0.5) * LINEGLITCH_WIDTH * 0.6;"},
        {"FLUIDY", "FLUIDY_SENSITIVITY FLUIDY_SCALING", "vec2 q = p * (2.0 + 6.0 * FLUIDY_SCALING); float l = 4.0 * lum(src(p / A + 0.5));"
                + " p += 0.04 * FLUIDY_SENSITIVITY * vec2(sin(q.y + t * 1.7 + l), cos(q.x * 1.2 - t * 1.3 + l));"},
    };

    /**
     * Colour effects: {symbol, controls, GLSL}, run in this order on col, the colour sampled at
     * uv (already multiplied by sh).
     */
    static final String[][] COLOR_EFFECTS = {
        {"CMYGLITCH", "CMYGLITCH_WIDTH CMYGLITCH_HEIGHT", "float b = floor(uv.y * (4.0 + 60.0 * (1.0 - CMYGLITCH_HEIGHT)));"
                + " vec3 r = tnoise(vec2(b * 0.211, floor(t * 12.0) * 0.347)); vec2 s = vec2(step(0.5, r.x) * (r.y - 0.5) * CMYGLITCH_WIDTH * 0.2, 0.0);"
                + " col = sh * vec3(src(uv + s).r, src(uv - s).g, src(uv + 2.0 * s).b); if (r.z > 0.9) col = 1.0 - col;"},
        {"TRAIL", "TRAIL_SPEED TRAIL_SCALE", "float w = t * (1.0 + 4.0 * TRAIL_SPEED); vec2 d = 0.03 * TRAIL_SCALE * vec2(cos(w), sin(w * 1.3)); vec3 acc = col;"
                + " for (int i = 1; i < 6; i++) { acc += sh * src(uv - d * float(i)) * (1.0 - float(i) / 6.0); } col = acc / 3.5;"},
        {"PLASTICS", "PLASTICS_SENSITIVITY PLASTICS_SCALING", "vec2 e = vec2(0.003 * (0.5 + 2.0 * PLASTICS_SCALING), 0.0);"
                + " vec2 g = 12.0 * PLASTICS_SENSITIVITY * vec2(lum(src(uv + e)) - lum(src(uv - e)), lum(src(uv + e.yx)) - lum(src(uv - e.yx)));"
                + " vec3 n = normalize(vec3(-g, 1.0)); vec3 L = normalize(vec3(0.5 * cos(t), 0.5 * sin(t), 1.0));"
                + " col = col * (0.6 + 0.4 * max(dot(n, L), 0.0)) + vec3(pow(max(reflect(-L, n).z, 0.0), 24.0));"},
        {"HDR", "HDR_IMPACT", "vec2 e = vec2(0.02, 0.0); vec3 b = 0.25 * sh * (src(uv + e) + src(uv - e) + src(uv + e.yx) + src(uv - e.yx));"
                + " col += (col - b) * 2.0 * HDR_IMPACT; col = mix(col, smoothstep(0.0, 1.0, col), HDR_IMPACT);"},
        {"SATURATOR", "SATURATOR_IMPACT", "col = mix(vec3(lum(col)), col, 1.0 + 2.0 * SATURATOR_IMPACT);"},
        {"HUEANIM", "HUE_ANIM_SPEED HUE_ANIM_SCALE", "vec3 h = rgb2hsv(clamp(col, 0.0, 1.0));"
                + " col = hsv2rgb(vec3(fract(h.x + t * HUE_ANIM_SPEED * 0.5 + HUE_ANIM_SCALE * length(p)), h.yz));"},
        {"COLORLIMITER", "COLOR_LIMITER_HUE COLOR_LIMITER_LIGHTNESS", "vec3 h = rgb2hsv(clamp(col, 0.0, 1.0));"
                + " vec2 st = max(vec2(COLOR_LIMITER_HUE, COLOR_LIMITER_LIGHTNESS), 0.01);"
                + " col = hsv2rgb(vec3(floor(h.xz / st + 0.5) * st, h.y).xzy);"},
        {"REDSKINPICK", "", "vec3 h = rgb2hsv(clamp(col, 0.0, 1.0)); float d = abs(fract(h.x + 0.5) - 0.5);"
                + " col = mix(vec3(lum(col)), col, (1.0 - smoothstep(0.08, 0.14, d)) * smoothstep(0.15, 0.3, h.y));"},
        {"GREENMONITOR", "", "col = vec3(0.15, 1.0, 0.3) * lum(col) * (0.85 + 0.15 * sin(v_texCoords.y * 900.0));"},
        {"OPAQUECOUCHE", "", "col = floor(clamp(col, 0.0, 1.0) * 4.0 + 0.5) / 4.0; col = mix(col, vec3(lum(col)), 0.3) * 0.8 + 0.12;"},
        {"STRANGEBW", "", "col = vec3(smoothstep(0.1, 0.9, abs(sin(lum(col) * 6.0 + (col.r - col.b) * 3.0))));"},
        {"DELICATESLOWPLASMA", "", "col = mix(col, pal(plasma(p * 30.0, t * 0.5)), 0.3);"},
        {"MEDIUMSLOWPLASMA", "", "col = mix(col, pal(plasma(p * 12.0, t * 0.5)), 0.45);"},
        {"HUGESLOWPLASMA", "", "col = mix(col, pal(plasma(p * 4.0, t * 0.4)), 0.5);"},
        {"LIQUIDFASTPLASMA", "", "vec2 q = p * 10.0; q += sin(q.yx + t * 3.0); col = mix(col, pal(plasma(q, t * 3.0)), 0.45);"},
        {"SLOWTIGHTCRAWL", "", "col = mix(col, pal(3.0 * plasma(p * 25.0 + vec2(0.0, t * 2.0), t * 0.3)), 0.4);"},
        {"ORGANICPLASMA", "ORGANICPLASMA_SENSITIVITY ORGANICPLASMA_SCALING", "vec2 q = p * (2.0 + 10.0 * ORGANICPLASMA_SCALING); q += 0.5 * sin(q.yx * 1.7 + t * 0.6);"
                + " float v = plasma(q, t * 0.7 + lum(col) * ORGANICPLASMA_SENSITIVITY * 6.0);"
                + " col = mix(col, col * vec3(0.6 + 0.5 * v, 0.9 + 0.3 * v, 0.4 + 0.2 * v) * 1.3, 0.7);"},
        {"JUNGLESPLASH", "JUNGLESPLASH_SENSITIVITY JUNGLESPLASH_SCALING", "vec2 q = p * (3.0 + 12.0 * JUNGLESPLASH_SCALING);"
                + " float v = plasma(q + 0.8 * sin(q.yx * 1.3 + t), t * 0.9);"
                + " float m = smoothstep(0.2, 0.35, v + (lum(col) - 0.5) * JUNGLESPLASH_SENSITIVITY);"
                + " col = mix(col, mix(vec3(0.05, 0.35, 0.08), vec3(0.6, 0.9, 0.1), 0.5 + 0.5 * v), 0.8 * m);"},
        // Up on screen is smaller p.y, so the flame pattern scrolls with +t to rise.
        {"FLAMES", "FLAMES_SENSITIVITY FLAMES_SCALING", "vec2 q = p * (2.0 + 8.0 * FLAMES_SCALING);"
                + " float v = 0.5 + 0.5 * plasma(vec2(q.x * 1.5 + sin(q.y * 0.7 + t), q.y + t * 3.0), t);"
                + " float f = v * smoothstep(-0.6, 0.5, p.y) * (0.4 + 1.5 * lum(col) * FLAMES_SENSITIVITY);"
                + " col = col * 0.7 + vec3(1.5 * f, 1.1 * f * f, 0.4 * f * f * f);"},
        {"COLORPAINT", "COLORPAINT_SENSITIVITY COLORPAINT_SCALING", "vec3 h = rgb2hsv(clamp(col, 0.0, 1.0)); vec2 q = p * (2.0 + 10.0 * COLORPAINT_SCALING);"
                + " col = hsv2rgb(vec3(fract(h.x + 0.5 * COLORPAINT_SENSITIVITY * plasma(q, t * 0.5)), min(1.0, h.y * 1.5 + 0.2), floor(h.z * 6.0 + 0.5) / 6.0));"},
    };

    /**
     * Run after the country looks: grain noises, vignette, and last the mix with the untouched
     * texture.
     */
    static final String[][] FINISH_EFFECTS = {
        {"HUENOISE", "HUE_NOISE_LEVEL HUE_NOISE_SIZE", "vec3 h = rgb2hsv(clamp(col, 0.0, 1.0));"
                + " col = hsv2rgb(vec3(fract(h.x + (tgrain(v_texCoords, HUE_NOISE_SIZE).x - 0.5) * HUE_NOISE_LEVEL), h.yz));"},
        {"VALUENOISE", "LIGHTNESS_NOISE_LEVEL LIGHTNESS_NOISE_SIZE", "col *= 1.0 + (tgrain(v_texCoords + 0.37, LIGHTNESS_NOISE_SIZE).y - 0.5) * 2.0 * LIGHTNESS_NOISE_LEVEL;"},
        {"RGBNOISE", "RGB_NOISE_LEVEL RGB_NOISE_SIZE", "col += (tgrain(v_texCoords + 0.71, RGB_NOISE_SIZE) - 0.5) * RGB_NOISE_LEVEL;"},
        {"VIGNETTE", "VIGNETTE_IMPACT", "col *= 1.0 - VIGNETTE_IMPACT * smoothstep(0.25, 0.75, length(v_texCoords - 0.5));"},
        {"MIXORIGINAL", "MIX_ORIGINAL_PERCENTAGE", "col = mix(col, texture2D(u_texture, v_texCoords).rgb, MIX_ORIGINAL_PERCENTAGE);"},
    };

    /**
     * Country looks, five per country, in its flag colours $0 (dark), $1 (middle), $2 (bright) over
     * the lightness l: tint, poster, animated poster, glitch, then stripes (Brazil) or ovals.
     */
    static final String[] COUNTRY_LOOKS = {
        "col = mix(col, mix($0, mix($1, $2, smoothstep(0.5, 1.0, l)), smoothstep(0.0, 0.5, l)), 0.6);",
        "col = tri(l, $0, $1, $2);",
        "col = tri(fract(l + floor(t * 2.0) / 3.0), $0, $1, $2);",
        "vec3 r = tnoise(vec2(floor(v_texCoords.y * 30.0) * 0.19, floor(t * 8.0) * 0.43)); col = mix(col, tri(fract(l + r.y), $0, $1, $2), step(0.55, r.x));",
        "col = mix(col, tri(fract((v_texCoords.x + v_texCoords.y) * 6.0 + t * 0.2), $0, $1, $2) * (0.4 + 0.8 * l), 0.6);",
        "col = mix(col, tri(fract(length((v_texCoords - 0.5) * A * vec2(0.7, 1.0)) * 5.0 - t * 0.2), $0, $1, $2) * (0.4 + 0.8 * l), 0.6);",
    };

    /**
     * Each row is {symbol prefix, dark, middle, bright}. The three GLSL vec3 literals are pasted
     * in for $0, $1 and $2 of COUNTRY_LOOKS when the static block builds the looks.
     */
    static final String[][] COUNTRIES = {
        {"BRAZIL", "vec3(0.0, 0.15, 0.46)", "vec3(0.0, 0.61, 0.23)", "vec3(1.0, 0.87, 0.0)"},
        {"INDIA", "vec3(0.07, 0.53, 0.03)", "vec3(1.0, 0.6, 0.2)", "vec3(1.0)"},
        {"USA", "vec3(0.24, 0.23, 0.43)", "vec3(0.7, 0.13, 0.2)", "vec3(1.0)"},
    };

    /**
     * COLOR_EFFECTS, the 15 country looks (BRAZIL1 … USA5), then FINISH_EFFECTS.
     */
    static final ArrayList<String[]> COLOR_ORDER = new ArrayList<>(Arrays.asList(COLOR_EFFECTS));

    static {
        // Runs once at class load. COLOR_ORDER already holds the colour effects because its
        // initializer appears earlier in the class. Three countries times five looks add 15
        // entries.
        for (String[] country : COUNTRIES) {
            // i runs 0..4; the symbol number is i + 1, so the looks are named 1 to 5.
            for (int i = 0; i < 5; i++) {
                // Only the fifth look differs between countries. Brazil keeps entry 4 (diagonal
                // stripes); every other country takes entry 5 (ovals). For example, INDIA with i =
                // 4 reads COUNTRY_LOOKS[5], and BRAZIL with i = 4 reads COUNTRY_LOOKS[4].
                String look = COUNTRY_LOOKS[i == 4 && !country[0].equals("BRAZIL") ? 5 : i];
                // Prefixes each look with its lightness l and substitutes the flag colours
                // textually. For example, BRAZIL1's tint gets vec3(0.0, 0.15, 0.46) for $0.
                // Country looks have no controls. The glitch look still calls tnoise(), and the
                // build detects that call in this generated text.
                COLOR_ORDER.add(new String[] {country[0] + (i + 1), "", "float l = lum(col); "
                        + look.replace("$0", country[1]).replace("$1", country[2]).replace("$2", country[3])});
            }
        }
        // The finishing effects go last, so grain and vignette apply on top of any country look.
        // MIXORIGINAL, the last entry, blends the fully processed colour with the untouched
        // texture.
        COLOR_ORDER.addAll(Arrays.asList(FINISH_EFFECTS));
    }

    /**
     * Private, so getInstance() is the only way to obtain the shared symbol and control state.
     */
    private SpriteBatchShaderBuilder() {
    }

    /**
     * Lazy singleton; synchronized so concurrent first calls create only one instance.
     */
    public static synchronized SpriteBatchShaderBuilder getInstance() {
        // The null check sits inside the class lock, so two threads calling this for the first
        // time cannot both create an instance.
        if (instance == null) {
            // Later calls skip creation and return this same object.
            instance = new SpriteBatchShaderBuilder();
        }
        // Every caller receives the same instance, so symbols and controls set anywhere are seen
        // everywhere.
        return instance;
    }

    /**
     * Takes effect only when the caller rebuilds the shader from getFragmentSource(); the running
     * shader keeps its old effect list until then.
     */
    public void defineSymbol(String symbol) {
        // The symbols collection is a set, so defining a symbol twice changes nothing. Names not
        // found in any effect table are stored but produce no code.
        symbols.add(symbol);
    }

    /**
     * The effect's control values stay in the map, so defining the symbol again brings back its
     * previous settings.
     */
    public void undefineSymbol(String symbol) {
        // Removing a symbol that is not defined is a no-op.
        symbols.remove(symbol);
    }

    /**
     * Clears the symbols and the controls, leaving the pass-through shader.
     */
    public void undefineSymbols() {
        // Once both collections are empty, the next build emits no uniforms and no snippets. col
        // is then just src(uv), with uv left as the texture coordinates.
        symbols.clear();
        // Clearing controls here, unlike undefineSymbol(), means re-enabled effects start without
        // stored values until callers set them again.
        controls.clear();
    }

    /**
     * Sets a control whether or not its symbol is defined yet. Values are not clamped; a null name
     * (a slider not yet bound to an effect) is ignored.
     */
    public void defineControl(String name, float value) {
        // ConcurrentHashMap rejects null keys with a NullPointerException, so this check is what
        // makes an unbound slider harmless.
        if (name != null) {
            // Overwrites any earlier value. A value of 0.5 is stored as 0.5 even if its effect is
            // not defined.
            controls.put(name, value);
        }
    }

    /**
     * Returns the live map, not a copy. A caller iterating it while workers write sees a weakly
     * consistent view, with no ConcurrentModificationException.
     */
    public ConcurrentHashMap<String, Float> getControls() {
        // Callers set uniforms from the map's entries. A name that the compiled shader does not
        // declare has no uniform to receive its value.
        return controls;
    }

    /**
     * A copy of the defined symbols, safe to hand to other threads.
     */
    public Array<String> getSymbolArray() {
        // A fresh libGDX Array per call, so the caller owns it and later set changes do not reach
        // it.
        Array<String> array = new Array<>();
        // The concurrent set's iterator is weakly consistent. A symbol added or removed during
        // this loop may or may not show up, but the loop does not fail.
        for (String symbol : symbols) {
            // Element order here follows the set's internal order. It does not affect the built
            // shader, which only tests membership.
            array.add(symbol);
        }
        // Hand this snapshot to getFragmentSource(Array) so the symbol list used for building
        // cannot change halfway through a build.
        return array;
    }

    /**
     * The vertex shader is the same for every effect set; only the fragment source varies.
     */
    public String getVertexSource() {
        // Matches the default SpriteBatch attribute names, so a batch can use the built shader
        // pair without changing its vertex layout.
        return VERTEX_SOURCE;
    }

    /**
     * Builds for the current symbols on the calling thread.
     */
    public String getFragmentSource() {
        // Taking one snapshot first keeps the whole build consistent, even if worker threads
        // change symbols during it.
        return getFragmentSource(getSymbolArray());
    }

    /**
     * Builds the fragment shader for the given symbols, so a renderer on another thread can
     * rebuild the shader from a getSymbolArray() snapshot. Unknown symbols are ignored.
     */
    public String getFragmentSource(Array<String> symbolArray) {
        // Uniform declarations come before main(), so they collect separately from the two code
        // sections.
        StringBuilder uniforms = new StringBuilder();
        // Holds the chosen geometric snippets in table order; together they rewrite p.
        StringBuilder uvCode = new StringBuilder();
        // Holds the chosen colour, country and finishing snippets in COLOR_ORDER order; together
        // they rewrite col.
        StringBuilder colorCode = new StringBuilder();
        // Becomes true only if a chosen snippet samples the noise texture, so the noise sampler is
        // declared only when used.
        boolean noise = false;
        // Stage 0 walks UV_EFFECTS and stage 1 walks COLOR_ORDER. For example, defining VIGNETTE
        // before ROTATE still emits ROTATE's code first, because table order decides.
        for (int stage = 0; stage < 2; stage++) {
            // Each table entry is {symbol, space-separated controls, GLSL}. Every entry is checked
            // once, whatever the number of defined symbols.
            for (String[] effect : stage == 0 ? Arrays.asList(UV_EFFECTS) : COLOR_ORDER) {
                // contains(value, false) compares with equals(), not identity, so a symbol string
                // built at runtime still matches its table entry.
                if (!symbolArray.contains(effect[0], false)) {
                    // Effects that are not defined add neither uniforms nor code.
                    continue;
                }
                // Splitting "FLOW_SPEED FLOW_DISTANCE" gives two names. An empty control string
                // splits into one empty element, which the next check skips.
                for (String control : effect[1].split(" ")) {
                    // Without this check, effects that have no controls would emit "uniform float
                    // ;", which does not compile.
                    if (!control.isEmpty()) {
                        // Each declared name must match a key callers put into the controls map,
                        // or its uniform keeps GLSL's default of zero.
                        uniforms.append("uniform float ").append(control).append(";\n");
                    }
                }
                // The calls are looked up in the snippet text itself, which also covers country
                // looks generated with tnoise(). If this flag missed a call, the shader would
                // reference an undeclared function.
                noise |= effect[2].contains("tnoise(") || effect[2].contains("tgrain(");
                // Each snippet gets its own block, so local names never clash.
                (stage == 0 ? uvCode : colorCode).append("    { ").append(effect[2]).append(" }\n");
            }
        }

        // p centres uv and scales x by the aspect ratio. If any geometric code ran, uv is
        // recomputed as its inverse: with iAspect 1.5, uv (1.0, 0.5) gives p (0.75, 0.0) and maps
        // back to (1.0, 0.5). The flow factors fs and fd start at 1, and pf keeps the unmodified
        // position for the flow modifiers. Colour is clamped to 0..1 before the vertex tint
        // multiplies it. Alpha is fixed at 1.0, so the batch colour's alpha never reaches the
        // output.
        return FRAGMENT_HEADER + (noise ? NOISE_HELPERS : "") + uniforms
                + "void main() {\n"
                + "    float t = iGlobalTime;\n"
                + "    vec2 A = vec2(iAspect, 1.0);\n"
                + "    vec2 uv = v_texCoords;\n"
                + "    vec2 p = (uv - 0.5) * A;\n"
                + "    vec2 pf = p;\n"
                + "    float sh = 1.0;\n"
                + "    float fs = 1.0;\n"
                + "    float fd = 1.0;\n"
                + uvCode
                + (uvCode.length() > 0 ? "    uv = p / A + 0.5;\n" : "")
                + "    vec3 col = sh * src(uv);\n"
                + colorCode
                + "    gl_FragColor = vec4(clamp(col, 0.0, 1.0) * v_color.rgb, 1.0);\n"
                + "}\n";
    }
}
