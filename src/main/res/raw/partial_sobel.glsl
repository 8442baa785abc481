float inBlock = colorBlockDetect(rgb2hsv(arg0.rgb));
vec4 edges = vec4(inverseColor(arg1.rgb), 1.0);
target = mix(arg0, edges, arg2 * inBlock);
