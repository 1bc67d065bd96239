#version 330 core

// One layer slot of liquid glass, drawn over the whole pass scissor: every pixel starts as the
// backdrop (the main target copied before the slot), and each widget of the slot in turn lays its
// shadow or outline around its rounded rect and its glass inside it. Device pixels, bottom-left origin.
uniform sampler2D Sampler0;
uniform sampler2D Blur0;
uniform sampler2D Blur1;
uniform sampler2D Blur2;
uniform sampler2D Blur3;
uniform sampler2D TextSampler;

layout(std140) uniform CustomUniforms {
    float Time;
    vec4 Cursor;
    float CustomPad0;
    vec3 RimDirection;
    vec4 RimLight;
    float CustomPad1;
    float DebugStep;
    float CustomPad2;
    float PixelatedGrid;
    float HoverScale;
    float FocusScale;
    float FocusBorderWidth;
    float FocusBorderIntensity;
    float FocusBorderSpeed;
    float PopoverContentBoundary;
    float SlotIndex;
    float TextAtStart;
    float ContentAtStart;
    float PopoverAtStart;
    float TextAtEnd;
    float CustomPad3;
    float CustomPad4;
    float TextSkipped;
    float ContentSkipped;
    float PopoverSkipped;
};

layout(std140) uniform WidgetInfo {
    float WidgetCount;
    vec4 LayerRanges[24];
    vec4 Rects[64];
    vec4 Radii[64];
    vec4 Tints[64];
    vec4 Refraction[64];
    vec4 FresnelGlare[64];
    vec4 EdgeDarken[64];
    vec4 Material[64];
    vec4 Scissors[64];
    vec4 ShadowConfig[64];
    vec4 ShadowColors[64];
    vec4 States[64];
    vec4 RimLights[64];
    vec4 DirectionalGlare[64];
    vec4 Bevel[64];
    vec4 InnerShadow[64];
    vec4 TextInfo[64];
};

layout(std140) uniform SamplerInfo {
    vec2 OutSize;
    vec2 InSize;
};

layout(std140) uniform BgConfig {
    float ShadowExpand;
    float ShadowFactor;
    vec2 ShadowOffset;
};

out vec4 fragColor;

float roundedRect(vec2 p, vec2 lo, vec2 hi, float radius) {
    vec2 halfSize = (hi - lo) * 0.5;
    float r = clamp(radius, 0.0, min(halfSize.x, halfSize.y));
    vec2 q = abs(p - (lo + hi) * 0.5) - halfSize + r;
    return length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - r;
}

// Signed distance to widget i: its rect grown by hover/focus and stretched toward its pull.
float shape(int i, vec2 p, float grow) {
    vec4 rect = Rects[i];
    vec2 pull = TextInfo[i].zw;
    vec2 lo = rect.xy + min(pull, vec2(0.0)) - grow;
    vec2 hi = rect.xy + rect.zw + max(pull, vec2(0.0)) + grow;
    return roundedRect(p, lo, hi, Radii[i].x + grow);
}

// The backdrop at uv, blurred to the widget's level (code -1 = sharp, +8 = with falloff).
vec4 backdrop(float code, vec2 uv) {
    if (code < -0.5) {
        vec4 sharp = texture(Sampler0, uv);
        if (TextAtStart > 0.5) {
            vec4 text = texture(TextSampler, uv);
            sharp = vec4(text.rgb + sharp.rgb * (1.0 - text.a), text.a + sharp.a * (1.0 - text.a));
        }
        return sharp;
    }
    float level = code >= 7.5 ? code - 8.0 : code;
    if (level < 0.5) return texture(Blur0, uv);
    if (level < 1.5) return texture(Blur1, uv);
    if (level < 2.5) return texture(Blur2, uv);
    return texture(Blur3, uv);
}

vec4 over(vec4 top, vec4 base) {
    return vec4(top.rgb + base.rgb * (1.0 - top.a), top.a + base.a * (1.0 - top.a));
}

void main() {
    vec2 p = gl_FragCoord.xy;
    vec2 uv = p / OutSize;
    vec4 color = texture(Sampler0, uv);
    if (TextAtStart > 0.5) {
        color = over(texture(TextSampler, uv), color);
    }

    int count = int(WidgetCount + 0.5);
    for (int i = 0; i < count; i++) {
        vec4 clip = Scissors[i];
        if (p.x < clip.x || p.y < clip.y || p.x > clip.z || p.y > clip.w) continue;
        float opacity = clamp(Material[i].w, 0.0, 1.0);
        if (opacity <= 0.0) continue;

        float grow = States[i].y * HoverScale + States[i].z * FocusScale;
        float d = shape(i, p, grow);
        float cover = clamp(0.5 - d, 0.0, 1.0);

        // Shadow (expand > 0: exponential falloff from the offset shape) or outline (expand < 0: a ring that wide).
        vec4 shadow = ShadowConfig[i];
        vec4 shadowColor = ShadowColors[i];
        if (cover < 1.0 && shadowColor.a > 0.0) {
            float amount = 0.0;
            if (shadow.x < 0.0) {
                amount = clamp(-shadow.x - d + 0.5, 0.0, 1.0);
            } else if (shadow.x > 0.0 && shadow.y != 0.0) {
                float ds = shape(i, p - vec2(shadow.z, -shadow.w), grow);
                amount = 0.6 * abs(shadow.y) * exp(-max(ds, 0.0) / shadow.x);
            }
            amount = clamp(amount * shadowColor.a * opacity * (1.0 - cover), 0.0, 1.0);
            color.rgb = mix(color.rgb, shadowColor.rgb, amount);
            color.a = max(color.a, amount);
        }
        if (cover <= 0.0) continue;

        // Surface normal from the distance field; refraction bends the sample inward near the rim.
        vec2 e = vec2(1.0, 0.0);
        vec2 n = vec2(shape(i, p + e.xy, grow) - shape(i, p - e.xy, grow),
                      shape(i, p + e.yx, grow) - shape(i, p - e.yx, grow));
        n = length(n) > 1e-5 ? normalize(n) : vec2(0.0);
        float depth = max(-d, 0.0);
        float thickness = max(Refraction[i].x, 1e-3);
        float rim = 1.0 - clamp(depth / thickness, 0.0, 1.0);
        float bend = Material[i].y * max(Refraction[i].y - 1.0, 0.0) * thickness * rim * rim;
        vec2 sampleP = p - n * bend + vec2(0.0, States[i].w);
        if (PixelatedGrid > 0.5) {
            sampleP = (floor(sampleP / PixelatedGrid) + 0.5) * PixelatedGrid;
        }
        vec4 glass = backdrop(States[i].x, sampleP / OutSize);

        // Tone range, tint, edge darkening.
        vec4 tone = InnerShadow[i];
        if (tone.w > tone.z) {
            glass.rgb = mix(vec3(tone.z), vec3(tone.w), glass.rgb);
        }
        vec4 tint = Tints[i];
        glass.rgb = mix(glass.rgb, tint.rgb, clamp(tint.a, 0.0, 1.0));
        glass.rgb = mix(glass.rgb, EdgeDarken[i].yzw, clamp(EdgeDarken[i].x, 0.0, 1.0) * rim);

        // Fresnel brightening toward the rim, glare where the rim faces the light, the widget's rim light.
        float fresnelEdge = 1.0 - clamp(depth / max(Refraction[i].w, 1e-3), 0.0, 1.0);
        float fresnel = pow(fresnelEdge, max(FresnelGlare[i].x, 0.01)) * FresnelGlare[i].y;
        float glareEdge = pow(1.0 - clamp(depth / max(FresnelGlare[i].z, 1e-3), 0.0, 1.0), max(FresnelGlare[i].w, 0.01));
        vec2 light = length(RimDirection.xy) > 1e-5 ? normalize(RimDirection.xy) : vec2(0.0, 1.0);
        float facing = dot(n, light);
        float glare = glareEdge * (max(facing, 0.0) + DirectionalGlare[i].z * max(-facing, 0.0));
        glass.rgb += vec3(0.06 * fresnel);
        glass.rgb += RimLight.rgb * RimLight.a * glare;
        glass.rgb += RimLights[i].rgb * RimLights[i].a * glareEdge * abs(facing);

        // Focus ring just inside the edge.
        float focusWidth = max(FocusBorderWidth, 0.5);
        glass.rgb += vec3(0.5 * States[i].z * FocusBorderIntensity * (1.0 - smoothstep(0.0, focusWidth, depth)));

        float amount = cover * opacity;
        color = vec4(mix(color.rgb, clamp(glass.rgb, 0.0, 1.0), amount), mix(color.a, 1.0, amount));
    }

    if (TextAtEnd > 0.5) {
        color = over(texture(TextSampler, uv), color);
    }
    fragColor = color;
}
