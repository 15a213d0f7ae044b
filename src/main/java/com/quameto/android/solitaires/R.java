package com.quameto.android.solitaires;

public final class R {
	public static final class Anims {
		public static final int anim1=0x7f040001;
		public static final int anim2=0x7f040002;
		public static final int anim3=0x7f040000;
	}
	public static final class Layouts {
		public static final int layout1=0x7f030006;
		public static final int layout2=0x7f030003;
		public static final int layout3=0x7f030000;
		public static final int layout4=0x7f030002;
		public static final int layout5=0x7f030004;
		public static final int layout6=0x7f030001;
		public static final int layout7=0x7f030005;
	}
	public static final class Dimens {
		public static final int dimen1=0x7f070000;
	}
	public static final class Colors {
		public static final int color1=0x7f060001;
		public static final int color2=0x7f060006;
		public static final int color3=0x7f060000;
		public static final int color4=0x7f060004;
		public static final int color5=0x7f060008;
		public static final int color6=0x7f060002;
		public static final int color7=0x7f060005;
		public static final int color8=0x7f060009;
		public static final int color9=0x7f060003;
		public static final int color10=0x7f060007;
	}
	public static final class Ids {
		public static final int id1=0x7f080005;
		public static final int id2=0x7f080001;
		public static final int id3=0x7f080009;
		public static final int id4=0x7f080004;
		public static final int id5=0x7f080014;
		public static final int id6=0x7f08000b;
		public static final int id7=0x7f080000;
		public static final int id8=0x7f080017;
		public static final int id9=0x7f08000e;
		public static final int id10=0x7f080007;
		public static final int id11=0x7f080010;
		public static final int id12=0x7f080006;
		public static final int id13=0x7f080003;
		public static final int id14=0x7f080019;
		public static final int id15=0x7f080002;
		public static final int id16=0x7f080015;
		public static final int id17=0x7f080016;
		public static final int id18=0x7f080008;
		public static final int id19=0x7f08000c;
		public static final int id20=0x7f080018;
		public static final int id21=0x7f08000f;
		public static final int id22=0x7f080011;
		public static final int id23=0x7f08000a;
		public static final int id24=0x7f080013;
		public static final int id25=0x7f080012;
		public static final int id26=0x7f08000d;
	}
	public static final class Strings {
		public static final int string1=0x7f050007;
		public static final int string2=0x7f050000;
		public static final int string3=0x7f050001;
		public static final int string4=0x7f050002;
		public static final int string5=0x7f050005;
		public static final int string6=0x7f050008;
		public static final int string7=0x7f050003;
		public static final int string8=0x7f050006;
		public static final int string9=0x7f050004;
	}
	public static final class Drawables {
		public static final int drawable1=0x7f020004;
		public static final int drawable2=0x7f020011;
		public static final int drawable3=0x7f020039;
		public static final int drawable4=0x7f02001b;
		public static final int drawable5=0x7f020006;
		public static final int drawable6=0x7f020014;
		public static final int drawable7=0x7f020003;
		public static final int drawable8=0x7f020019;
		public static final int drawable9=0x7f020002;
		public static final int drawable10=0x7f020035;
		public static final int drawable11=0x7f020013;
		public static final int drawable12=0x7f020022;
		public static final int drawable13=0x7f02002d;
		public static final int drawable14=0x7f02000c;
		public static final int drawable15=0x7f020021;
		public static final int drawable16=0x7f020038;
		public static final int drawable17=0x7f020008;
		public static final int drawable18=0x7f02003c;
		public static final int drawable19=0x7f020026;
		public static final int drawable20=0x7f02000a;
		public static final int drawable21=0x7f02002a;
		public static final int drawable22=0x7f020027;
		public static final int drawable23=0x7f020010;
		public static final int drawable24=0x7f02000e;
		public static final int drawable25=0x7f020018;
		public static final int drawable26=0x7f020012;
		public static final int drawable27=0x7f020032;
		public static final int drawable28=0x7f02003e;
		public static final int drawable29=0x7f020036;
		public static final int drawable30=0x7f02001c;
		public static final int drawable31=0x7f02003a;
		public static final int drawable32=0x7f020001;
		public static final int drawable33=0x7f02003b;
		public static final int drawable34=0x7f02002c;
		public static final int drawable35=0x7f02001d;
		public static final int drawable36=0x7f02003f;
		public static final int drawable37=0x7f020023;
		public static final int drawable38=0x7f020015;
		public static final int drawable39=0x7f020031;
		public static final int drawable40=0x7f02001a;
		public static final int drawable41=0x7f020017;
		public static final int drawable42=0x7f02003d;
		public static final int drawable43=0x7f020005;
		public static final int drawable44=0x7f02002b;
		public static final int drawable45=0x7f02000f;
		public static final int drawable46=0x7f020016;
		public static final int drawable47=0x7f020037;
		public static final int drawable48=0x7f02002f;
		public static final int drawable49=0x7f020029;
		public static final int drawable50=0x7f02001f;
		public static final int drawable51=0x7f02002e;
		public static final int drawable52=0x7f020033;
		public static final int drawable53=0x7f020028;
		public static final int drawable54=0x7f02001e;
		public static final int drawable55=0x7f020020;
		public static final int drawable56=0x7f02000b;
		public static final int drawable57=0x7f020034;
		public static final int drawable58=0x7f020025;
		public static final int drawable59=0x7f020000;
		public static final int drawable60=0x7f020024;
		public static final int drawable61=0x7f02000d;
		public static final int drawable62=0x7f020007;
		public static final int drawable63=0x7f020030;
		public static final int drawable64=0x7f020009;
	}
	public static final class Attributes {
	}
}
