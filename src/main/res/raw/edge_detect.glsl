target = vec4(mix(arg0.rgb, inverseColor(arg0.rgb), arg1.rgb), 1.0);
