#version 330 core

// One direction of a separable Gaussian blur: Blur = (direction, radius px, tap step px).
uniform sampler2D Sampler0;

layout(std140) uniform BlurConfig {
    vec4 Blur;
};

layout(std140) uniform SamplerInfo {
    vec2 OutSize;
    vec2 InSize;
};

out vec4 fragColor;

void main() {
    vec2 uv = gl_FragCoord.xy / OutSize;
    float radius = max(Blur.z, 0.5);
    float sigma = max(radius * 0.5, 0.5);
    vec4 sum = vec4(0.0);
    float weights = 0.0;
    for (float offset = -radius; offset <= radius; offset += Blur.w) {
        float weight = exp(-0.5 * offset * offset / (sigma * sigma));
        sum += texture(Sampler0, uv + Blur.xy * offset / InSize) * weight;
        weights += weight;
    }
    fragColor = sum / weights;
}
