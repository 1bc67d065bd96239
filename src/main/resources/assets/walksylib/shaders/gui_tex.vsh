#version 330 core

layout(std140) uniform DynamicTransforms {
    mat4 GuiToClip;
};

in vec3 Position;
in vec2 UV0;
in vec4 Color;

out vec2 texCoord0;
out vec4 vertexColor;

void main() {
    gl_Position = GuiToClip * vec4(Position, 1.0);
    texCoord0 = UV0;
    vertexColor = Color;
}
