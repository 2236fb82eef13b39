package com.dranevex.zhiwang;

import com.bumptech.glide.O00000o.O000000o;

public class MyAppGlideModule extends O000000o {
}
