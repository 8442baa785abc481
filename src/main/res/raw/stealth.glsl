target = vec4(mix(arg1.rgb, arg0.rgb, 0.15), 1.0);
