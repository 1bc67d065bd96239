#version 330 core

// uv is the offset from a corner's centre over its radius ((0, 0) in the straight bands): the
// circle edge at length 1 is anti-aliased per pixel.
in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    float d = length(texCoord0);
    float mask = clamp((1.0 - d) / max(fwidth(d), 1e-4) + 0.5, 0.0, 1.0);
    vec4 color = vec4(vertexColor.rgb, vertexColor.a * mask);
    if (color.a == 0.0) {
        discard;
    }
    fragColor = color;
}
