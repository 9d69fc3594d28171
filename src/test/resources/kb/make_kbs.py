#!/usr/bin/env python3
"""Writes the tests' knowledge bases (Core .cvr files) beside this script with ../shared/kbgen.py.
Run from the project folder: python3 src/test/resources/kb/make_kbs.py"""
import os, sys
HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, os.path.join(HERE, '..', '..', '..', '..', '..', 'shared'))
from kbgen import var, block, kbfile, write


def cmds(name, texts, trace=False):
    """A command block whose commands run one after the other."""
    n = len(texts)
    return block(name, 1, [('C%d' % (i + 1), i if i else -1, i + 2 if i + 1 < n else -1, -1, -1, '', t)
                           for i, t in enumerate(texts)], trace=trace)


def core(title, variables, blocks, start, results=(), header=()):
    return kbfile('Exsys Garvezo Core Ver. 1.0.7', '', title, 'Tests', '', trace=False,
                  variables=variables, blocks=blocks, title_cmds=[], result_cmds=list(results),
                  start_block=start, header_cmds=list(header), value_fmt='CTRLW=20')


# SET, DERIVE by the rules, WRITE the results, EXIT: runs with no clicks.
write(os.path.join(HERE, 'derive_write.cvr'), core('Derive and write', [
    var('Temperature', 2, 'Temperature', cn_type=0, ask_with=5),
    var('Score', 2, 'Score', cn_type=0, ask_with=5),
    var('Diagnosis', 0, 'Diagnosis', values=[('flu', 'Influenza'), ('cold', 'Common cold')],
        use_blocks=[10002, 10004]),
], [
    block('Rules', 0, [
        ('IE1', -1, 3, -1, 2, 'R1', '[Temperature] >= 38.5'),
        ('T2', -1, -1, 1, -1, 'R1', '[Diagnosis] = flu'),
        ('IE3', 1, -1, -1, 4, 'R2', '[Temperature] < 38.5'),
        ('T4', -1, -1, 3, -1, 'R2', '[Diagnosis] = cold'),
    ]),
    cmds('Main', ['SET [Temperature] 39', 'SET [Score] [Temperature] * 2 + 1', 'DERIVE [Diagnosis]',
                  'WRITE_NEW out.txt, [Diagnosis]', 'WRITE out.txt, [Score]', 'EXIT']),
], 'Main'))

# For ExprTest: [Temperature] is set by one rule, [Name] and [Visit] (a date, 86400000 ms) by
# initial values.
write(os.path.join(HERE, 'expr.cvr'), core('Expressions', [
    var('Temperature', 2, 'Temperature', cn_type=0, ask_with=5, use_blocks=[10002]),
    var('Name', 2, 'Name', cn_type=1, ask_with=5, use_init=True, init='Ann'),
    var('Visit', 2, 'Visit', cn_type=2, ask_with=5, use_init=True, init='86400000'),
], [
    block('Rules', 0, [('IC1', -1, -1, -1, 2, '', '1 > 0'), ('T2', -1, -1, 1, -1, '', '[Temperature] = 39.5')]),
], 'Rules'))

# For WindowTest: a title screen of resource texts, one of them not closed, one after a ">]".
write(os.path.join(HERE, 'resource.cvr'), kbfile(
    'Exsys Garvezo Core Ver. 1.0.7', '', 'Resources', 'Tests', '', trace=False, variables=[],
    blocks=[cmds('Main', ['TITLE'])], title_cmds=['TEXT "[<GREETING>]"', 'TEXT "[<UNCLOSED and more"',
                                                  'TEXT "Tags <b>] then [<GREETING>]"'],
    result_cmds=[], start_block='Main'))
with open(os.path.join(HERE, 'resource.res'), 'w') as f:
    f.write('[<GREETING>]=Hello from the resource file\n')

# For AppletTest: [Name] comes from the page's parameter, [Level] from a rule; the KB's trace is on.
write(os.path.join(HERE, 'applet.cvr'), kbfile(
    'Exsys Garvezo Core Ver. 1.0.7', '', 'Applet', 'Tests', '', trace=True, variables=[
        var('Name', 2, 'Name', cn_type=1, ask_with=5, check_param=True),
        var('Level', 2, 'Level', cn_type=0, ask_with=5, use_blocks=[10002]),
    ], blocks=[
        block('Rules', 0, [('IC1', -1, -1, -1, 2, '', '1 > 0'), ('T2', -1, -1, 1, -1, '', '[Level] = 5')],
              trace=True),
        cmds('Main', ['DERIVE [Level]', 'DISPLAY_HTML "page.html"', 'TITLE'], trace=True),
    ], title_cmds=['TEXT "Hello [[Name]]"'], result_cmds=[], start_block='Main'))

# For LinksReportsTest: links on a text, a text area and an image; the browser program comes from
# the command line (USE_EXT_BROWSER=…), which DO_CMD_LINE runs. A link that fails shows an error
# screen, which ends the first TITLE: the second keeps the program, and so the test's JVM, running.
with open(os.path.join(HERE, 'pic.gif'), 'wb') as f:      # one red pixel
    f.write(b'GIF89a\x01\x00\x01\x00\x80\x00\x00\xff\x00\x00\x00\x00\x00,\x00\x00\x00\x00'
            b'\x01\x00\x01\x00\x00\x02\x02D\x01\x00;')
write(os.path.join(HERE, 'links.cvr'), kbfile(
    'Exsys Garvezo Core Ver. 1.0.7', '', 'Links', 'Tests', '', trace=False, variables=[],
    blocks=[cmds('Main', ['DO_CMD_LINE', 'TITLE', 'TITLE'])],
    title_cmds=['TEXT "Text link" LINK: text.html', 'TEXT "Area link" FORMAT: TEXTAREA=2 LINK: area.html',
                'IMAGE "pic.gif" LINK: image.html'],
    result_cmds=[], start_block='Main'))

# For LinksReportsTest: an HTML report saved from a collection with no Content-type line, shown with the KB's browser program
# (line 6, run in the program's working folder) and deleted.
report = core('Report', [
    var('Report', 3, 'Report', col_do_init=True, col_init=['Report line one', 'Report line two']),
    var('ReportFile', 2, 'Report file', cn_type=1, ask_with=5),
], [cmds('Main', ['SAVEREPORT [ReportFile] [Report] TYPE="html"', 'DISPLAYREPORT [ReportFile]', 'DELETEREPORT [ReportFile]'])],
    'Main')
report[5] = 'sh "show it.sh"'  # a quoted word with a space is one argument
write(os.path.join(HERE, 'report.cvr'), report)

# For LinksReportsTest, run as an emulated servlet with the default templates of examples/: two
# questions, the first with a default value, then the results.
write(os.path.join(HERE, 'emulate.cvr'), core('Emulate', [
    var('Name', 2, 'Your name', cn_type=1, ask_with=5, default='Ann'),
    var('Age', 2, 'Your age', cn_type=0, ask_with=5),
], [cmds('Main', ['ASK [Name]', 'ASK [Age]', 'RESULTS'])], 'Main'))

# For ServersTest, run as applets whose KBBASE is the stand-in server (stubs/server), so the
# relative addresses below (CGI data.txt, line 12 "database") are read from it.
def applet_kb(title, variables, blocks, title_cmds, results):
    L = kbfile('Exsys Garvezo Core Ver. 1.0.7', '', title, 'Tests', '', trace=False, variables=variables,
               blocks=blocks, title_cmds=title_cmds, result_cmds=results, start_block='Main')
    L[11] = 'database'                             # line 12: the database servlet's address
    return L


write(os.path.join(HERE, 'cgi.cvr'), applet_kb('CGI', [
    var('Item', 2, 'Item', cn_type=1, ask_with=5),
    var('Price', 2, 'Price', cn_type=0, ask_with=5),
], [cmds('Main', ['CGI data.txt', 'RESULTS'])], [], ['TEXT "[[Item]] costs [[Price]]"']))
with open(os.path.join(HERE, 'data.txt'), 'w') as f:
    f.write('[Item] bread\n   \n[Price] 2.2\n[Unit] = loaf\n')

# GARVEZO_DB sets [Price] from the statement "price"; the metablock adds each row of "at_most"
# (name, price) to [Cheap].
write(os.path.join(HERE, 'db.cvr'), applet_kb('Database', [
    var('Item', 2, 'Item', cn_type=1, ask_with=5, use_init=True, init='bread'),
    var('Price', 2, 'Price', cn_type=0, ask_with=5),
    var('Cheap', 3, 'Cheap'),
], [
    block('Cheap', 0, [('IC1', -1, -1, -1, 2, '', '{PRICE} > 0'), ('T2', -1, -1, 1, -1, '', '[Cheap.ADD] {NAME} at {PRICE}')],
          mb_file='GARVEZO_DB TABLE at_most [Price]'),
    cmds('Main', ['GARVEZO_DB price [Item]', 'FORWARD BLOCK=Cheap', 'RESULTS']),
], [], ['TEXT "Price [[Price]]"', 'TEXT "Cheap [[Cheap]]"']))

# SAVEREPORT, DISPLAYREPORT, then after the title screen's OK, DELETEREPORT. SAVEREPORT takes only
# a full address, so the servlet's is [[Server]]report, [Server] coming from the page's parameter
# [Server].
write(os.path.join(HERE, 'applet_report.cvr'), applet_kb('Report', [
    var('Server', 2, 'Server', cn_type=1, ask_with=5, check_param=True),
    var('ReportID', 2, 'Report id', cn_type=1, ask_with=5),
    var('Report', 3, 'Report', col_do_init=True, col_init=['Garvezo report', 'Bread costs 2.20']),
], [cmds('Main', ['SAVEREPORT [ReportID] [Report] SUBFOLDER="rpts" TYPE="txt" SERVLET="[[Server]]report"',
                  'DISPLAYREPORT [ReportID] SUBFOLDER="rpts" SERVLET="[[Server]]report"', 'TITLE',
                  'DELETEREPORT [ReportID] SUBFOLDER="rpts" SERVLET="[[Server]]report"', 'RESULTS'])],
    ['TEXT "Saved as [[ReportID]]"'], ['TEXT "Report deleted"']))

# For WindowTest: an image map (pic.gif) whose one hot spot answers [Area].
write(os.path.join(HERE, 'image_map.cvr'), core('Image map', [
    var('Area', 0, 'Click the area', values=[('head', 'Head'), ('chest', 'Chest')], ask_with=7,
        image_map='pic.gif', hotspots=[(0, 50, 0, 50, 0, 1, 'Area: chest')]),
], [cmds('Main', ['ASK [Area]', 'RESULTS'])], 'Main', ['[Area]']))

# For WindowTest: results sorted by confidence when no confidence variable has a value.
write(os.path.join(HERE, 'conf_sort.cvr'), core('Confidence sort', [
    var('Sure', 4, 'How sure are you', ask_with=5, conf_in_min=0, conf_in_max=10),
], [cmds('Main', ['RESULTS'])], 'Main', ['CONFIDENCE SORT: DESCENDING', 'TEXT "No advice"']))

# For WindowTest: ASK of a confidence variable.
write(os.path.join(HERE, 'ask_conf.cvr'), core('Ask confidence', [
    var('Sure', 4, 'How sure are you', ask_with=5, conf_in_min=0, conf_in_max=10),
], [cmds('Main', ['ASK [Sure]', 'RESULTS'])], 'Main', ['TEXT "Sure [[Sure]]"']))

# For WindowTest: a block run by EXEC ends in RETURN; the FORWARD after it fires every rule and node.
write(os.path.join(HERE, 'exec_return.cvr'), core('Exec and return', [
    var('Out', 3, 'Out'),
], [
    cmds('Sub', ['ECHO sub', 'RETURN']),
    block('Rules', 0, [
        ('IC1', -1, 4, -1, 2, 'R1', '1 > 0'),
        ('T2', -1, 3, 1, -1, 'R1', '[Out.ADD] a1'),
        ('T3', 2, -1, 1, -1, 'R1', '[Out.ADD] a2'),
        ('IC4', 1, -1, -1, 5, 'R2', '2 > 0'),
        ('T5', -1, -1, 4, -1, 'R2', '[Out.ADD] b1'),
    ]),
    cmds('Main', ['EXEC BLOCK=Sub', 'FORWARD BLOCK=Rules', 'RESULTS']),
], 'Main', ['TEXT "Out [[Out]]"']))

# For WindowTest: a plain To-Be test ([Fever] = yes) that does not hold.
write(os.path.join(HERE, 'tobe.cvr'), core('To be', [
    var('Fever', 0, 'Fever', values=[('yes', 'Yes'), ('no', 'No')], use_init=True, init='no'),
    var('Advice', 2, 'Advice', cn_type=1, ask_with=5, tobe=['IF: Fever = yes THEN: rest'], default='none'),
], [cmds('Main', ['DERIVE [Advice]', 'RESULTS'])], 'Main', ['TEXT "Advice [[Advice]]"']))
# For AppletTest, with the XML interface stand-in (stubs/host/XmlInterface) on the page: the
# metablock's rows come from xml.xml through the spec file xml_rows.txt (data file, a skipped line,
# then a label and an XPath a line), and [First]'s external source is an XPath on xml.xml, the
# file named after the system.
write(os.path.join(HERE, 'xml.cvr'), core('XML', [
    var('First', 2, 'First', cn_type=1, ask_with=5, use_ext_src=1, ext_src='XML /shop/item[1]/name'),
    var('Dear', 3, 'Dear'),
], [
    block('Dear', 0, [('IC1', -1, -1, -1, 2, '', '{PRICE} > 1'), ('T2', -1, -1, 1, -1, '', '[Dear.ADD] {NAME} at {PRICE}')],
          mb_file='XML xml_rows.txt'),
    cmds('Main', ['FORWARD BLOCK=Dear', 'DERIVE [First]', 'RESULTS']),
], 'Main', ['TEXT "First [[First]]"', 'TEXT "Dear [[Dear]]"']))
with open(os.path.join(HERE, 'xml.xml'), 'w') as f:
    f.write('<shop>\n  <item><name>apple</name><price>0.50</price></item>\n'
            '  <item><name>bread</name><price>2.20</price></item>\n</shop>\n')
with open(os.path.join(HERE, 'xml_rows.txt'), 'w') as f:
    f.write('xml.xml\nLabel\tXPath\nNAME\t/shop/item/name\nPRICE\t/shop/item/price\n')

# For AppletTest: the rule's second IF asks [Age], while its first has tested true; the trace is on.
write(os.path.join(HERE, 'trace_if.cvr'), kbfile(
    'Exsys Garvezo Core Ver. 1.0.7', '', 'Trace IF', 'Tests', '', trace=True, variables=[
        var('Age', 2, 'Age', cn_type=0, ask_with=5),
        var('Level', 2, 'Level', cn_type=0, ask_with=5, use_blocks=[10003]),
    ], blocks=[
        block('Rules', 0, [('IC1', -1, -1, -1, 2, '', '1 > 0'), ('IC2', -1, -1, 1, 3, '', '[Age] > 10'),
                           ('T3', -1, -1, 2, -1, '', '[Level] = 5')], trace=True),
        cmds('Main', ['DERIVE [Level]'], trace=True),
    ], title_cmds=[], result_cmds=[], start_block='Main'))

# For EngineTest, run without a window. A metablock row (one column of one-character values)
# jumps back to a label with GOTO; the rules go on with the nodes after the label.
write(os.path.join(HERE, 'meta_goto.cvr'), core('Metablock goto', [var('Out', 3, 'Out')], [
    block('Rows', 0, [('IC1', -1, 3, -1, 2, '', 'LABEL(top)'), ('T2', -1, -1, 1, -1, '', '[Out.ADD] {N}'),
                      ('IC3', 1, -1, -1, 4, '', '{N} > 0'), ('A4', -1, -1, 3, -1, '', 'GOTO LABEL top')],
          mb_file='meta_rows.txt'),
    cmds('Main', ['FORWARD BLOCK=Rows'])], 'Main'))
with open(os.path.join(HERE, 'meta_rows.txt'), 'w') as f:
    f.write('N\n1\n2\n')

# For EngineTest: DERIVE of a variable the system does not have, ALLOW of a block named in less
# than six characters, and a variable mask whose set ends with a dash.
write(os.path.join(HERE, 'commands.cvr'), core('Commands', [
    var('Level', 2, 'Level', cn_type=0, ask_with=5, use_blocks=[10002]),
    var('Note', 2, 'Note', cn_type=1, ask_with=5),
], [
    block('Rules', 0, [('IC1', -1, -1, -1, 2, '', '1 > 0'), ('T2', -1, -1, 1, -1, '', '[Level] = 5')]),
    cmds('Main', ['DERIVE [Missing]', 'ALLOW Rules', 'DERIVE VARMASK="{L-}*"']),
], 'Main'))

# For EngineTest: a sorted item added after a short unsorted one, and a file read with its
# embedded #GARVEZO_IF ... #GARVEZO_ENDIF.
write(os.path.join(HERE, 'collections.cvr'), core('Collections', [var('Out', 3, 'Out'), var('Notes', 3, 'Notes')], [
    block('Rules', 0, [('IC1', -1, -1, -1, 2, '', '1 > 0'), ('T2', -1, 3, 1, -1, '', '[Out.ADD] ab'),
                       ('T3', 2, 4, 1, -1, '', '[Out.ADDSORTED] top, 5'),
                       ('T4', 3, -1, 1, -1, '', '[Notes.ADDFILE] notes.txt BREAK_ON_GARVEZO_IF')]),
    cmds('Main', ['FORWARD BLOCK=Rules']),
], 'Main'))
with open(os.path.join(HERE, 'notes.txt'), 'w') as f:
    f.write('Intro\n#GARVEZO_IF (1 > 0)\nyes\n#GARVEZO_ENDIF\ntail\n')

# For EngineTest: confidence variables (values summed) that lock at 100 once a value is 8 or more,
# the lock test written without spaces.
write(os.path.join(HERE, 'lock.cvr'), core('Lock', [
    var('Risk', 4, 'Risk', conf_mode=0, conf_lock=['8<=[#]:100']),
    var('Odds', 4, 'Odds', conf_mode=0, conf_lock=['8<=[#]:100']),
], [cmds('Main', ['SET [Risk] 8', 'SET [Odds] 5', 'SET [Odds] 4'])], 'Main'))

# For WindowTest: a title screen whose format options begin with LastScreen, so it has no OK.
write(os.path.join(HERE, 'last_screen.cvr'), kbfile(
    'Exsys Garvezo Core Ver. 1.0.7', '', 'Last screen', 'Tests', '', trace=False, variables=[],
    blocks=[cmds('Main', ['TITLE'])], title_cmds=['TEXT "The end"', 'IMAGE "pic.gif" FORMAT: LastScreen'],
    result_cmds=[], start_block='Main'))

# For LinksReportsTest: DISPLAY_HTML with one space before the page, and a link to an upper-case
# https address; the browser program comes from the command line, as for links.cvr.
write(os.path.join(HERE, 'pages.cvr'), kbfile(
    'Exsys Garvezo Core Ver. 1.0.7', '', 'Pages', 'Tests', '', trace=False, variables=[],
    blocks=[cmds('Main', ['DO_CMD_LINE', 'TITLE', 'TITLE'])],
    title_cmds=['DISPLAY_HTML page.html', 'TEXT "Web link" LINK: HTTPS://example.org/web.html'],
    result_cmds=[], start_block='Main'))

# For WindowTest: after the title, a value shown INSTEAD: by a FILE= and a FILE command, both read
# from an https address [Site] that the command line sets.
write(os.path.join(HERE, 'https_file.cvr'), kbfile(
    'Exsys Garvezo Core Ver. 1.0.7', '', 'Https file', 'Tests', '', trace=False,
    variables=[var('Site', 2, 'Site', cn_type=1, ask_with=5)],
    blocks=[cmds('Main', ['DO_CMD_LINE', 'TITLE', 'RESULTS'])], title_cmds=['TEXT "Start"'],
    result_cmds=['[Site] INSTEAD: FILE="[[Site]]a.txt"', 'FILE "[[Site]]b.txt"'], start_block='Main'))

# For WindowTest: header texts (shown on each ASK screen) with an unclosed XML block, an empty name,
# an unset system property and two ~DATA; [Color] asked twice in a drop-down with a default; the
# results limited to DISPLAY variables, then to those asked, then [Name]'s prompt by PROP:.
write(os.path.join(HERE, 'text.cvr'), core('Texts', [
    var('Name', 2, 'Your name', cn_type=1, ask_with=5, use_init=True, init='Ann', display_with_results=True),
    var('Color', 0, 'Pick a color', values=[('red', 'Red'), ('green', 'Green')], ask_with=4, default='red',
        display_with_results=True),
], [cmds('Main', ['ASK [Color]', 'ASK [Color]', 'RESULTS'])], 'Main',
    ['VARIABLES LIMIT: display', 'TEXT "Asked:"', 'VARIABLES LIMIT: DISPLAY ASKED', '[Name] PROP: PROMPT'],
    ['TEXT "Open <#<XML rest"', 'TEXT "Empty [[]] name"', 'TEXT "Prop [[~SYSPROP garvezo.unset]] end"',
     'TEXT "Data [[~DATA]] / [[~DATA]]"']))

# For AppletTest, on a page without KBBASE: a SAVEREPORT whose servlet address is no URL, then a
# title of seven parts (text and <BR>), more than the page's MAXPARTS, then the results.
write(os.path.join(HERE, 'page.cvr'), kbfile(
    'Exsys Garvezo Core Ver. 1.0.7', '', 'Page', 'Tests', '', trace=False, variables=[
        var('ReportID', 2, 'Report id', cn_type=1, ask_with=5),
        var('Report', 3, 'Report', col_do_init=True, col_init=['Line']),
    ], blocks=[cmds('Main', ['SAVEREPORT [ReportID] [Report] SERVLET="report"', 'TITLE', 'RESULTS'])],
    title_cmds=['TEXT "One<BR>Two<BR>Three<BR>Four"'], result_cmds=['TEXT "Done"'], start_block='Main'))

# For LinksReportsTest: READ data.txt (which has a line of spaces), then a standalone report whose
# first line is a Content-type and that has no blank line after it; [Unit] is read as "[Unit] = loaf".
write(os.path.join(HERE, 'report_type.cvr'), core('Typed report', [
    var('Item', 2, 'Item', cn_type=1, ask_with=5),
    var('Price', 2, 'Price', cn_type=0, ask_with=5),
    var('Unit', 2, 'Unit', cn_type=1, ask_with=5),
    var('Report', 3, 'Report', col_do_init=True, col_init=['Content-type: text/plain', '[[Item]] costs [[Price]] a [[Unit]]']),
    var('ReportFile', 2, 'Report file', cn_type=1, ask_with=5),
], [cmds('Main', ['READ data.txt', 'SAVEREPORT [ReportFile] [Report]', 'EXIT'])], 'Main'))
