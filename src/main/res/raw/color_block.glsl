vec3 hsvBase = rgb2hsv(arg0.rgb);
target = mix(arg0, arg1, arg2 * step(0.3, hsvBase.y) * step(0.2, hsvBase.z));
