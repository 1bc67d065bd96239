#version 330 core

// Signed distance field text. A texel's distance in atlas pixels is (value - OnEdge) * DistanceRange
// (multi-channel: the median of RGB; single-channel: R); fwidth turns it into screen pixels.
uniform sampler2D Sampler0;

layout(std140) uniform MsdfParams {
    vec4 Params;
    vec4 OutlineParams;
    vec4 OutlineColor;
};

in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

float median(vec3 c) {
    return max(min(c.r, c.g), min(max(c.r, c.g), c.b));
}

void main() {
    vec3 texel = texture(Sampler0, texCoord0).rgb;
    float value = OutlineParams.z > 0.5 ? median(texel) : texel.r;
    vec2 atlasPx = vec2(textureSize(Sampler0, 0)) * fwidth(texCoord0);
    float screenPerAtlas = 1.0 / max(0.5 * (atlasPx.x + atlasPx.y), 1e-4);
    float distance = ((value - Params.x) * Params.y + Params.z) * screenPerAtlas;
    float soft = max(Params.w, 0.05);
    float fill = clamp(distance / (2.0 * soft) + 0.5, 0.0, 1.0);
    vec4 color = vec4(vertexColor.rgb, vertexColor.a * fill);
    if (OutlineParams.y > 0.5) {
        float ring = clamp((distance + OutlineParams.x * screenPerAtlas) / (2.0 * soft) + 0.5, 0.0, 1.0);
        vec4 outline = vec4(OutlineColor.rgb, OutlineColor.a * vertexColor.a * ring);
        color = vec4(mix(outline.rgb, color.rgb, fill), max(color.a, outline.a));
    }
    if (color.a == 0.0) {
        discard;
    }
    fragColor = color;
}
