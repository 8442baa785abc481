float grey = dot(arg0.rgb, vec3(0.299, 0.587, 0.114));
vec3 sepia = clamp(vec3(grey * 1.07, grey * 0.74, grey * 0.43), 0.0, 1.0);
target = vec4(sepia * inverseColor(arg1.rgb), 1.0);
