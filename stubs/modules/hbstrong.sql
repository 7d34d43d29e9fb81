-- Sample module for the catalogue stand-in (stubs/): CatalogueServer builds <identifier>_v<version>.db from this file and serves it.
-- Hebrew lexicon keyed by Strong's number: every number that the wlc and kjv samples use in Genesis, glossed briefly.
CREATE TABLE info (identifier TEXT, type TEXT, title TEXT, titleshort TEXT, description TEXT, entries INTEGER, language TEXT, hasot INTEGER, hasapocrypha INTEGER, hasnt INTEGER, hasstrongs INTEGER, hasmorphology INTEGER, hasnotes INTEGER, istranslation INTEGER, version TEXT, changelog TEXT, copyright TEXT);
INSERT INTO info VALUES ('hbstrong', 'lexicon', 'Hebrew Strong''s Lexicon (sample)', 'HSL', 'Hebrew lexicon keyed by Strong''s numbers, brief glosses.', 19, 'hebrew', 1, 0, 0, 1, 0, 0, 0, '1.0', '1.0: first release', 'Public domain');
CREATE TABLE data (id INTEGER PRIMARY KEY, strong INTEGER, `from` TEXT, from_accented TEXT, fromtransliteration TEXT, `to` TEXT, to_accented TEXT, occurrences INTEGER, origin TEXT, usage TEXT, pronunciation TEXT, text TEXT, notes TEXT);
INSERT INTO data VALUES (1, 216, 'אור', 'אוֹר', 'or', 'light', 'light, daylight', 120, '', '', 'or', '', '');
INSERT INTO data VALUES (2, 430, 'אלהים', 'אֱלֹהִים', 'elohim', 'God', 'God; gods, divine beings', 2606, '', '', 'elohim', '', '');
INSERT INTO data VALUES (3, 559, 'אמר', 'אָמַר', 'amar', 'to say', 'to say, speak, tell', 5308, '', '', 'amar', '', '');
INSERT INTO data VALUES (4, 776, 'ארץ', 'אֶרֶץ', 'erets', 'earth', 'earth, land, country, ground', 2504, '', '', 'erets', '', '');
INSERT INTO data VALUES (5, 853, 'את', 'אֵת', 'et', 'sign of the definite direct object', 'sign of the definite direct object, not translated', 11000, '', '', 'et', '', '');
INSERT INTO data VALUES (6, 922, 'בהו', 'בֹּהוּ', 'bohu', 'emptiness', 'emptiness, void', 3, '', '', 'bohu', '', '');
INSERT INTO data VALUES (7, 1254, 'ברא', 'בָּרָא', 'bara', 'to create', 'to create, shape, form', 54, '', '', 'bara', '', '');
INSERT INTO data VALUES (8, 1961, 'היה', 'הָיָה', 'hayah', 'to be', 'to be, become, come to pass', 3561, '', '', 'hayah', '', '');
INSERT INTO data VALUES (9, 2822, 'חשך', 'חֹשֶׁךְ', 'choshekh', 'darkness', 'darkness, obscurity', 80, '', '', 'choshekh', '', '');
INSERT INTO data VALUES (10, 4325, 'מים', 'מַיִם', 'mayim', 'water', 'water, waters', 582, '', '', 'mayim', '', '');
INSERT INTO data VALUES (11, 5921, 'על', 'עַל', 'al', 'upon', 'upon, over, above; against', 5777, '', '', 'al', '', '');
INSERT INTO data VALUES (12, 6440, 'פנים', 'פָּנִים', 'panim', 'face', 'face, presence; front, before', 2127, '', '', 'panim', '', '');
INSERT INTO data VALUES (13, 7218, 'ראש', 'רֹאשׁ', 'rosh', 'head', 'head, top, chief', 599, '', '', 'rosh', '', '');
INSERT INTO data VALUES (14, 7225, 'ראשית', 'רֵאשִׁית', 'reshit', 'beginning', 'beginning, first, chief part', 51, 'from <link lang=\"hebrew\" ref=\"ראש\">ראש</link>', '', 'reshit', '', '');
INSERT INTO data VALUES (15, 7307, 'רוח', 'רוּחַ', 'ruach', 'wind', 'wind, breath, spirit', 378, '', '', 'ruach', '', '');
INSERT INTO data VALUES (16, 7363, 'רחף', 'רָחַף', 'rachaph', 'to hover', 'to hover, flutter, move gently', 3, '', '', 'rachaph', '', '');
INSERT INTO data VALUES (17, 8064, 'שמים', 'שָׁמַיִם', 'shamayim', 'heaven', 'heaven, heavens, sky', 421, '', '', 'shamayim', '', '');
INSERT INTO data VALUES (18, 8414, 'תהו', 'תֹּהוּ', 'tohu', 'formlessness', 'formlessness, emptiness, waste', 20, '', '', 'tohu', '', '');
INSERT INTO data VALUES (19, 8415, 'תהום', 'תְּהוֹם', 'tehom', 'the deep', 'the deep, abyss, deep waters', 36, '', '', 'tehom', '', '');
CREATE INDEX data_strong ON data (`strong`);
CREATE INDEX data_from ON data (`from`);
CREATE INDEX data_fromtransliteration ON data (`fromtransliteration`);
CREATE INDEX data_from_accented ON data (`from_accented`);
