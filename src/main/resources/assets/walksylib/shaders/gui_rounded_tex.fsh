#version 330 core

// White-tinted texture; RG of the vertex colour carry the position inside a corner (0 at its
// centre, 1 at the radius), so the rounded edge is anti-aliased per pixel.
uniform sampler2D Sampler0;

in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    float d = length(vertexColor.rg);
    float mask = clamp((1.0 - d) / max(fwidth(d), 1e-4) + 0.5, 0.0, 1.0);
    vec4 color = texture(Sampler0, texCoord0);
    color.a *= vertexColor.a * mask;
    if (color.a == 0.0) {
        discard;
    }
    fragColor = color;
}
