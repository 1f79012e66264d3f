import javax.microedition.lcdui.Font;

public final class GameText {
    public static final int[] basicColors;
    public static String[] introText;
    public static String[] creditsText;
    public static String[][] poems;
    public static String[] storyText;
    public static final Font font;
    public static final int fontHeight;
    public static final int charWidth;
    public static final int halfFontHeight;
    public static final int lineHeight;

    public static String getTip(int index) {
        switch (index) {
            case 0:  return "关闭音乐可以使游戏更加流畅";
            case 1:  return "游戏系统中可以即时保存游戏";
            case 2:  return "游戏中飞行键使用御剑飞行，穿越障碍不触敌";
            case 3:  return "游戏中任务键可以快速查看任务";
            case 4:  return "使用绝，轻松秒杀本次战斗全部怪";
            case 5:  return "英雄死亡后，可以使用回灵丹复活";
            default: return "如果低于怪物等级，可以在适合地点打怪练级";
        }
    }

    // Word-wrap state
    public static char[][] wrappedLines;
    public static byte lineCount;
    public static short wrapWidth;
    public static byte firstLine;

    /**
     * Resets the line count, so call this before each wrapText run; wrapText only appends lines
     * starting at lineCount.
     */
    public static void beginWrap(short width) {
        lineCount = 0;
        wrapWidth = width;
        firstLine = 0;
    }

    // Splits the text into lines no wider than wrapWidth, counting a margin of two wide characters
    public static void wrapText(char[] text) {
        int lineStart = 0;
        // Each line starts out charged with two wide-character widths as a margin. With charWidth
        // 12 the count starts at 24, so a 200-pixel page gets less than 176 pixels of glyphs per
        // line.
        int lineWidth = charWidth << 1;
        for (int pos = 0; pos < text.length; pos++) {
            // A line closes once the running width reaches wrapWidth, or at the last character.
            if ((lineWidth += font.charWidth(text[pos])) >= wrapWidth || pos == text.length - 1) {
                // Copies from lineStart up to but not including pos (through pos at the last
                // character), and the next line starts at pos. Only 50 rows exist, so one wrap run
                // can produce at most 50 lines. Empty text produces none.
                wrappedLines[lineCount] = new char[(pos == text.length - 1 ? pos + 1 : pos) - lineStart];
                for (int j = 0; j < wrappedLines[lineCount].length; j++) {
                    wrappedLines[lineCount][j] = text[lineStart + j];
                }
                lineWidth = charWidth << 1;
                lineStart = pos;
                lineCount++;
            }
        }
    }

    static {
        basicColors = new int[]{1, 16777215, 0, 16711680, 65280, 255};
        introText = new String[]{"<游戏简介>", "无忧少年，却",
                "逃不开宿命的", "安排，神秘身",
                "世暗藏玄机，", "惊天阴谋蓄势",
                "待发。一场百", "年浩劫即将席",
                "卷整个渊州大", "陆，仇恨，背",
                "叛，情殇…少", "年毅，倾城红",
                "颜相伴，绝世", "宠物相助，斩",
                "妖除魔，踏上", "拯救渊州之路", "",
                "<操作说明>", "方向键：\u3000\u3000",
                "控制移动方向", "确定键：\u3000\u3000",
                "确定、对话、", "宝箱\u3000\u3000\u3000\u3000",
                "任务键：", "查看任务", "飞行键：",
                "御剑飞行", "练体键：", "练体", "",
                "左软键：菜单", "右软键：商店", ""};
        creditsText = new String[]{"<游戏名称>", "天劫变", "鬼泣剑灵", "",
                "<游戏开发商>", "星河示例",
                "互动娱乐", "工作室", "", "<客服电话>", "000-0000", "0000-000",
                "<客服邮箱>", "cs@", "studio.example", ""};
        poems = new String[][]{{"眉如翠羽肌如雪。佳人一顾醉人心。",
                "谁家清荷落人间？天生红素荡心塘。"},
                {"篮落叮叮滴心头，美人嗤嗤落眼眸。",
                "风浅吹，月华繁。芳泽迷人，懵心茫茫。"},
                {"斩剑错千殇，残痕红颜伤。",
                "惜惜顾相伶，咫尺却天涯。"}};
        storyText = new String[]{"  天柱山一役后，叶桑执掌了云阳宫，并将其与袁风的一切罪行都推委到了肖云身上。肖云虽因雪烟不惜耗尽法力的施救而保住了性命，但因为重伤所致，一身功力尽数废去。如今，几个月过去了……",
                "  由于叶桑身死，静逸接任了掌门之位，云阳宫为兽族及肖云正名之后，重新回归了正道。人兽两族也在各自族长的带领下，欣欣向荣，逐渐恢复了元气。然而，云海一役，天际裂缝虽然被重新封印，使渊州百姓暂时脱离了来自天界鬼族的威胁，但此情此景能否长久却依然犹未可知。尤其是那拯救渊州的英雄，在补天之后音信全无，连云阳宫和新任兽族族长都寻他不到……预知后事如何，敬请期待后续作品……"};
        Font.getDefaultFont();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        // The width of one CJK glyph serves as the full-width character unit for margins.
        charWidth = font.charWidth('我');
        halfFontHeight = fontHeight >> 1;
        // Four pixels of spacing are added between text lines.
        lineHeight = fontHeight + 4;
        wrappedLines = new char[50][];
    }
}
