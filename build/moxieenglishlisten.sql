-- The bundled listening database (tables MENU and CHAPTER of com.calrirex.greendao).
-- Make res/raw/moxieenglishlisten (a zip with one entry) and the stub's chapter ids, from the project root:
--   mkdir -p target && cd target && rm -f moxieenglishlisten.db && sqlite3 moxieenglishlisten.db < ../build/moxieenglishlisten.sql && zip -X -q ../src/main/res/raw/moxieenglishlisten.zip moxieenglishlisten.db && mv ../src/main/res/raw/moxieenglishlisten.zip ../src/main/res/raw/moxieenglishlisten && sqlite3 moxieenglishlisten.db "SELECT _id FROM CHAPTER ORDER BY _id" > ../stubs/data/chapters.txt
CREATE TABLE MENU (_id INTEGER PRIMARY KEY AUTOINCREMENT, MENU_NAME TEXT, TYPE_NAME TEXT);
CREATE TABLE CHAPTER (_id INTEGER PRIMARY KEY AUTOINCREMENT, TITLE TEXT, CONTENT TEXT, MP3PATH TEXT,
    MENU_NAME TEXT, TYPE_NAME TEXT, NEWPATH TEXT);

INSERT INTO MENU (MENU_NAME, TYPE_NAME) VALUES
    ('Daily English Listening', 'tuijian'), ('Story Time', 'tuijian'), ('Slow English News', 'tuijian'),
    ('Classic Fairy Tales', '有声读物'), ('The Old Bookshop', '有声读物'), ('A Sea Voyage', '有声读物'),
    ('The Inventor', '名人传记'), ('A Great Scientist', '名人传记'),
    ('Movie Moments', '电影原声'), ('Famous Film Lines', '电影原声'),
    ('Sitcom Talk', '美剧原声'), ('Office Drama', '美剧原声'),
    ('The Power of Reading', 'TED演讲'), ('Learn Any Language', 'TED演讲'),
    ('Graduation Speech', '英语演讲'), ('A Speech for Peace', '英语演讲'),
    ('Late Night Talk', '脱口秀'), ('Stand-up Stories', '脱口秀'),
    ('Three Little Pigs', '青少儿版'), ('The Happy Bear', '青少儿版'), ('ABC Songs', '青少儿版');

-- One text per lesson number; each menu has 3 lessons, odd menu ids have a 4th.
CREATE TEMP TABLE TEXTS (N INTEGER, BODY TEXT);
INSERT INTO TEMP.TEXTS VALUES
    (1, '<p class="english">Hello world! Listen to this story.</p><p class="china">你好，世界！听这个故事。</p>'),
    (2, '<p class="english">Reading a good book makes your english better.</p><p class="china">读一本好书让你的英语更好。</p>'),
    (3, '<p class="english">Listen again and read the story aloud.</p><p class="china">再听一遍，大声读出这个故事。</p>'),
    (4, '<p class="english">This book says hello to the world.</p><p class="china">这本书向世界问好。</p>');

WITH RECURSIVE L(N) AS (SELECT 1 UNION ALL SELECT N + 1 FROM L WHERE N < 4)
INSERT INTO CHAPTER (TITLE, CONTENT, MP3PATH, MENU_NAME, TYPE_NAME, NEWPATH)
SELECT M.MENU_NAME || ' - Lesson ' || L.N,
       '<p class="english">' || M.MENU_NAME || ', lesson ' || L.N || '.</p>' || T.BODY,
       '', M.MENU_NAME, M.TYPE_NAME, '0'
FROM MENU M JOIN L ON L.N <= 3 + M._id % 2 JOIN TEMP.TEXTS T ON T.N = L.N
ORDER BY M._id, L.N;

UPDATE CHAPTER SET MP3PATH = 'http://127.0.0.1:8080/mp3/' || _id || '.mp3';
