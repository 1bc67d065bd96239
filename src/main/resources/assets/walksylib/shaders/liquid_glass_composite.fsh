#version 330 core

// A premultiplied target drawn over another pixel for pixel.
uniform sampler2D Sampler0;

layout(std140) uniform SamplerInfo {
    vec2 OutSize;
    vec2 InSize;
};

out vec4 fragColor;

void main() {
    fragColor = texture(Sampler0, gl_FragCoord.xy / OutSize);
}
