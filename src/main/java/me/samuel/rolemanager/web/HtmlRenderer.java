/*
 * Produces the admin panel's HTML by string concatenation: full pages through layout and login,
 * and fragments such as cards, badges and empty states that controllers join into a page body
 * before handing it to layout. Titles, badge text and error messages go through HtmlUtil, while
 * card bodies and page content are inserted unchanged, so callers must build those parts already
 * escaped. The class holds no fields, so one instance can serve every request. It also returns the
 * panel's stylesheet and browser script as text blocks.
 */
package me.samuel.rolemanager.web;

import me.samuel.rolemanager.service.SessionService;
import me.samuel.rolemanager.util.HtmlUtil;

public class HtmlRenderer {

    /**
     * Builds a full logged-in page: a sidebar with navigation, a top bar with the title and a
     * logout form, then the caller's content. active selects the highlighted nav link by key; for
     * example "logs" highlights Logs, and a key matching no item leaves all links plain.
     */
    public String layout(String title, String active, SessionService.Session session, String content) {
        // The title appears twice, in the tab title and the heading, and is escaped both times;
        // content is appended as given. The logout form posts the session's CSRF token as _csrf.
        // permission-suggestions.js is loaded before app.js, so whatever it defines already exists
        // when app.js runs.
        return "<!doctype html><html lang=\"en\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<title>" + HtmlUtil.escape(title) + " - RoleManager</title><link rel=\"stylesheet\" href=\"/assets/style.css\"></head><body><div class=\"shell\">"
                + "<aside class=\"sidebar\"><div class=\"brand\"><span class=\"brand-mark\">RM</span><div><strong>RoleManager</strong><small>V2 Admin</small></div></div>" + nav(active) + "</aside>"
                + "<main class=\"main\"><header class=\"topbar\"><div><h1>" + HtmlUtil.escape(title) + "</h1></div><form method=\"post\" action=\"/logout\"><input type=\"hidden\" name=\"_csrf\" value=\"" + csrf(session) + "\"><button class=\"icon-btn\" title=\"Log out\">Logout</button></form></header>"
                + content + "</main></div><script src=\"/assets/permission-suggestions.js\"></script><script src=\"/assets/app.js\"></script></body></html>";
    }

    /**
     * Builds the standalone login page. It takes no session, so its form carries no CSRF field. A
     * null or blank error shows no alert; otherwise the message is escaped into a red alert box
     * above the form.
     */
    public String login(String error) {
        // The form posts username and password to /login, and the autocomplete hints let browsers
        // fill saved credentials.
        return "<!doctype html><html lang=\"en\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<title>RoleManager Login</title><link rel=\"stylesheet\" href=\"/assets/style.css\"></head><body class=\"login-body\"><main class=\"login-panel\">"
                + "<div class=\"brand login-brand\"><span class=\"brand-mark\">RM</span><div><strong>RoleManager</strong><small>Secure Admin Panel</small></div></div>"
                + (error == null || error.isBlank() ? "" : "<div class=\"alert alert-danger\">" + HtmlUtil.escape(error) + "</div>")
                + "<form method=\"post\" action=\"/login\" class=\"stack\"><label>Username<input name=\"username\" autocomplete=\"username\" autofocus></label>"
                + "<label>Password<input type=\"password\" name=\"password\" autocomplete=\"current-password\"></label><button class=\"btn btn-primary\" type=\"submit\">Sign In</button></form>"
                + "<p class=\"muted\">The first login is printed in the server console on the first start and forces a password change.</p></main></body></html>";
    }

    /**
     * Returns the session's CSRF token prepared for an attribute value, or an empty string when
     * there is no session, so layout still renders with an empty hidden field.
     */
    public String csrf(SessionService.Session session) {
        return session == null ? "" : HtmlUtil.attr(session.getCsrfToken());
    }

    /**
     * Renders a pill label. style becomes a class suffix, so "success", "danger", "warning",
     * "info" and "muted" pick the matching .badge-* colours in css(); any other value gives only
     * the neutral .badge look.
     */
    public String badge(String text, String style) {
        // The style goes through HtmlUtil.attr because it sits inside a quoted class attribute,
        // while the text goes through escape as element content.
        return "<span class=\"badge badge-" + HtmlUtil.attr(style) + "\">" + HtmlUtil.escape(text) + "</span>";
    }

    /**
     * Wraps body in a card section under an escaped heading. body is inserted unchanged, so it may
     * hold markup, but any literal text in it must already be escaped.
     */
    public String card(String title, String body) {
        return "<section class=\"card\"><h2>" + HtmlUtil.escape(title) + "</h2>" + body + "</section>";
    }

    /**
     * Dashed placeholder box for lists with no entries. The text is escaped, so it must be plain
     * text, not markup.
     */
    public String empty(String text) {
        return "<div class=\"empty-state\">" + HtmlUtil.escape(text) + "</div>";
    }

    /**
     * Returns the whole dark theme stylesheet. Colours live in custom properties on :root, so
     * changing --accent, for example, recolours buttons, focus rings, glows and card edges
     * together. The class names here must match those emitted by this renderer and the script,
     * such as badge-*, alert-*, permission-* and empty-state.
     */
    public String css() {
        // Below 760px wide, the media rule collapses the two-column shell to one column, unpins
        // the sidebar and stacks the permission forms; tables keep a minimum width and scroll
        // inside .table-wrap.
        return """
                :root{color-scheme:dark;--bg:#101114;--side:#0a0d10;--card:#181b20;--card2:#24282f;--border:#3a4149;--accent:#14b8a6;--accentGlow:rgba(20,184,166,.26);--success:#22c55e;--danger:#ef4444;--warning:#f59e0b;--text:#f1f5f9;--muted:#9ca3af}
                *{box-sizing:border-box}body{margin:0;background:linear-gradient(135deg,#101114,#16191e,#11201d,#201923);background-size:260% 260%;animation:glowPulse 18s ease infinite;color:var(--text);font:14px/1.5 system-ui,Segoe UI,Roboto,Arial,sans-serif}a{color:#67e8f9;text-decoration:none}button,input,select,textarea{font:inherit}
                .shell{min-height:100vh;display:grid;grid-template-columns:248px 1fr}.sidebar{background:rgba(10,13,16,.94);backdrop-filter:blur(16px);border-right:1px solid var(--border);padding:18px;position:sticky;top:0;height:100vh}.brand{display:flex;gap:10px;align-items:center;margin-bottom:22px}.brand-mark{display:grid;place-items:center;width:38px;height:38px;border-radius:8px;background:linear-gradient(135deg,var(--accent),#f97316);box-shadow:0 0 26px var(--accentGlow);font-weight:800}.brand small{display:block;color:var(--muted)}.nav{display:grid;gap:5px}.nav a{color:var(--muted);padding:10px;border-radius:8px;transition:background .18s ease,color .18s ease,transform .18s ease}.nav a.active,.nav a:hover{background:#20242b;color:var(--text);transform:translateX(4px);animation:sidebarHover .22s ease}
                .main{padding:22px;min-width:0;animation:fadeIn .28s ease}.topbar{display:flex;align-items:center;justify-content:space-between;gap:16px;margin-bottom:18px;position:sticky;top:0;z-index:2;padding:8px 0;background:linear-gradient(180deg,rgba(16,17,20,.92),rgba(16,17,20,0));backdrop-filter:blur(10px)}.topbar h1{font-size:24px;margin:0;letter-spacing:0}.grid{display:grid;grid-template-columns:repeat(auto-fit,minmax(190px,1fr));gap:12px}.card{background:linear-gradient(180deg,rgba(24,27,32,.9),rgba(36,40,47,.72));border:1px solid rgba(156,163,175,.24);box-shadow:0 12px 38px rgba(0,0,0,.28);backdrop-filter:blur(14px);border-radius:8px;padding:16px;margin-bottom:14px;animation:slideUp .24s ease;transition:transform .18s ease,border-color .18s ease,box-shadow .18s ease}.card:hover{transform:translateY(-2px);border-color:rgba(20,184,166,.55);box-shadow:0 18px 46px rgba(0,0,0,.38),0 0 0 1px var(--accentGlow);animation:cardHover .18s ease}.card h2{font-size:16px;margin:0 0 10px}.stat{font-size:28px;font-weight:800}.muted,.text-muted{color:var(--muted)}.row{display:flex;gap:10px;align-items:center;flex-wrap:wrap}.space{justify-content:space-between}.stack{display:grid;gap:12px}.form-grid{display:grid;grid-template-columns:repeat(auto-fit,minmax(220px,1fr));gap:12px}.field-help{color:var(--muted);font-size:12px;margin-top:4px}
                [hidden]{display:none!important}input,select,textarea{width:100%;background:rgba(11,18,32,.9);color:var(--text);border:1px solid var(--border);border-radius:8px;padding:9px;outline:0;transition:border-color .18s ease,box-shadow .18s ease}input:focus,select:focus,textarea:focus{border-color:var(--accent);box-shadow:0 0 0 3px var(--accentGlow)}input[type=checkbox]{width:auto}input[type=color]{height:38px;padding:3px}.check{display:flex;gap:8px;align-items:center}.btn,.icon-btn{border:1px solid var(--border);border-radius:8px;background:#1e293b;color:var(--text);padding:9px 12px;cursor:pointer;transition:transform .16s ease,box-shadow .16s ease,border-color .16s ease}.btn:hover,.icon-btn:hover{transform:translateY(-1px);border-color:var(--accent);box-shadow:0 0 22px var(--accentGlow)}.btn-sm{padding:6px 8px;font-size:12px}.btn-primary{background:var(--accent);border-color:var(--accent)}.btn-success{background:#15803d;border-color:#15803d}.btn-danger{background:#991b1b;border-color:#991b1b}.btn-warning{background:#92400e;border-color:#92400e}.btn-secondary{background:#334155}.inline-form{display:inline}.mt{margin-top:12px}.table-wrap{overflow:auto}table{width:100%;border-collapse:collapse;min-width:760px}th,td{padding:10px;border-bottom:1px solid var(--border);text-align:left;vertical-align:top}th{color:var(--muted);font-weight:600}tr:hover td{background:rgba(99,102,241,.06)}.badge{display:inline-block;border-radius:999px;padding:2px 8px;font-size:12px;margin:1px;border:1px solid rgba(255,255,255,.08)}.badge-success{background:#14532d;color:#bbf7d0}.badge-danger{background:#7f1d1d;color:#fecaca}.badge-warning{background:#78350f;color:#fde68a}.badge-info{background:#312e81;color:#c7d2fe}.badge-muted{background:#334155;color:#cbd5e1}.alert{border-radius:8px;padding:10px 12px;margin-bottom:12px;animation:toastEnter .22s ease}.alert-success{background:#14532d;color:#dcfce7}.alert-danger{background:#7f1d1d;color:#fee2e2}.alert-warning{background:#78350f;color:#fef3c7}.empty-state{padding:22px;text-align:center;color:var(--muted);border:1px dashed var(--border);border-radius:8px;background:rgba(15,23,42,.38)}.preview{background:#0b1220;border:1px solid var(--border);border-radius:8px;padding:10px}.permission-grid{display:grid;grid-template-columns:repeat(auto-fit,minmax(320px,1fr));gap:14px;margin-bottom:14px}.permission-card{position:relative;overflow:visible}.permission-card::before{content:\"\";position:absolute;inset:0 auto 0 0;width:3px;border-radius:8px 0 0 8px;background:var(--accent)}.permission-card-allow::before{background:var(--success)}.permission-card-deny::before{background:var(--danger)}.permission-card h2{display:flex;align-items:center;gap:8px}.permission-card-allow h2{color:#bbf7d0}.permission-card-deny h2{color:#fecaca}.permission-add-form{display:grid;grid-template-columns:minmax(0,1fr) auto;gap:10px;align-items:start;margin-bottom:12px}.permission-picker{position:relative;min-width:0}.permission-menu{position:absolute;z-index:20;top:calc(100% + 6px);left:0;right:0;max-height:360px;overflow:auto;background:rgba(15,23,42,.98);border:1px solid rgba(148,163,184,.32);border-radius:8px;box-shadow:0 18px 52px rgba(2,6,23,.62);padding:6px}.permission-option{display:block;width:100%;text-align:left;border:1px solid transparent;background:transparent;color:var(--text);border-radius:8px;padding:9px;cursor:pointer}.permission-option:hover,.permission-option:focus{background:rgba(99,102,241,.16);border-color:rgba(165,180,252,.34);outline:0}.permission-option-danger:hover,.permission-option-danger:focus{background:rgba(239,68,68,.14);border-color:rgba(248,113,113,.42)}.permission-option-head{display:flex;justify-content:space-between;gap:8px;align-items:center}.permission-label{font-weight:700}.permission-node{display:block;margin-top:3px;color:#c4b5fd;font-family:ui-monospace,SFMono-Regular,Consolas,monospace;font-size:12px;overflow-wrap:anywhere}.permission-desc{display:block;margin-top:4px;color:var(--muted);font-size:12px}.category-badge{border-radius:999px;padding:1px 7px;font-size:11px;background:#1e293b;color:#cbd5e1;white-space:nowrap}.danger-badge{background:#7f1d1d;color:#fecaca}.permission-warning{margin-top:5px;color:#fecaca;font-size:12px}.permission-list{display:flex;flex-wrap:wrap;gap:6px;margin:10px 0}.permission-pill{display:inline-flex;align-items:center;gap:6px;max-width:100%;border-radius:999px;padding:5px 9px;border:1px solid rgba(255,255,255,.09);cursor:pointer}.permission-pill-danger{box-shadow:0 0 0 1px rgba(245,158,11,.78) inset}.permission-pill code{color:inherit;white-space:normal;overflow-wrap:anywhere}.permission-pill-label{font-weight:700}.permission-pill-remove{opacity:.72}.permission-note{font-size:12px;color:var(--muted);margin-bottom:8px}.login-body{min-height:100vh;display:grid;place-items:center;padding:18px}.login-panel{width:min(420px,100%);background:linear-gradient(180deg,rgba(17,24,39,.9),rgba(30,41,59,.78));border:1px solid rgba(148,163,184,.24);box-shadow:0 24px 70px rgba(2,6,23,.52);backdrop-filter:blur(18px);border-radius:8px;padding:22px;animation:slideUp .28s ease}.login-brand{margin-bottom:16px}
                @keyframes fadeIn{from{opacity:0}to{opacity:1}}@keyframes slideUp{from{opacity:0;transform:translateY(10px)}to{opacity:1;transform:translateY(0)}}@keyframes glowPulse{0%,100%{background-position:0% 50%}50%{background-position:100% 50%}}@keyframes cardHover{from{transform:translateY(0)}to{transform:translateY(-2px)}}@keyframes sidebarHover{from{transform:translateX(0)}to{transform:translateX(4px)}}@keyframes toastEnter{from{opacity:0;transform:translateY(-4px)}to{opacity:1;transform:translateY(0)}}
                @media(max-width:760px){.shell{grid-template-columns:1fr}.sidebar{position:relative;height:auto}.main{padding:14px}.topbar{align-items:flex-start}.nav{grid-template-columns:repeat(2,1fr)}table{min-width:640px}.permission-grid{grid-template-columns:1fr}.permission-add-form{grid-template-columns:1fr}.permission-add-form .btn{width:100%}}
                """;
    }

    /**
     * Returns the panel's browser script. On load it wires delete confirmations, the live role
     * preview, colour-picker syncing into the field named by data-color-target, and the permission
     * search menu. Each part finds elements by data attributes or class names, so markup without
     * them is ignored. On submit, the add-permission form trims and lowercases the node, so "
     * Essentials.Fly " is sent as "essentials.fly". A mousedown anywhere outside a picker hides
     * that picker's menu.
     */
    public String js() {
        // Clicks bubble to the document, so one listener covers every .delete-confirm element and
        // cancels the action when the dialog is declined, using data-msg as the question. The
        // preview reads the form's prefix, display name and colours and escapes them before
        // writing innerHTML; a colour not starting with #, such as a legacy &c code, is shown as
        // #e5e7eb. The suggestion list is read once when the script runs. The picker filters it by
        // lowercase substring across label, node, description and category, showing at most 14
        // matches. Choosing on mousedown and preventing default keeps the input focused.
        return """
                document.addEventListener('click', function (event) {
                  var button = event.target.closest('.delete-confirm');
                  if (button && !confirm(button.dataset.msg || 'Confirm this action?')) event.preventDefault();
                });
                document.querySelectorAll('[data-preview-form]').forEach(function(form){
                  var esc=function(v){return String(v).replace(/[&<>"']/g,function(c){return {'&':'&amp;','<':'&lt;','>':'&gt;','"':'&quot;',"'":'&#39;'}[c];});};
                  var render=function(){
                    var prefix=form.querySelector('[name=prefix]')?.value||'';
                    var name=form.querySelector('[name=display_name]')?.value||'Player';
                    var nameColor=form.querySelector('[name=name_color]')?.value||'#ffffff';
                    var chat=form.querySelector('[name=chat_color]')?.value||'#d1d5db';
                    var box=form.querySelector('[data-preview]');
                    var cssName=nameColor.startsWith('#')?nameColor:'#e5e7eb';
                    var cssChat=chat.startsWith('#')?chat:'#e5e7eb';
                    if(box) box.innerHTML='<strong>Live Preview</strong><div>Chat: '+esc(prefix)+' <span style="color:'+esc(cssName)+'">'+esc(name)+'</span>: <span style="color:'+esc(cssChat)+'">Hello from RoleManager</span></div><div>Nametag: '+esc(prefix)+' <span style="color:'+esc(cssName)+'">'+esc(name)+'</span></div><div>TAB: '+esc(prefix)+' <span style="color:'+esc(cssName)+'">'+esc(name)+'</span></div>';
                  };
                  form.addEventListener('input', render); render();
                });
                document.querySelectorAll('input[type=color][data-color-target]').forEach(function(picker){
                  var sync=function(){var target=document.querySelector('[name="'+picker.dataset.colorTarget+'"]'); if(target) target.value=picker.value;};
                  picker.addEventListener('input', sync);
                });
                (function(){
                  var suggestions=Array.isArray(window.RoleManagerPermissionSuggestions)?window.RoleManagerPermissionSuggestions:[];
                  var esc=function(v){return String(v||'').replace(/[&<>"']/g,function(c){return {'&':'&amp;','<':'&lt;','>':'&gt;','"':'&quot;',"'":'&#39;'}[c];});};
                  var searchable=function(item){return [item.label,item.node,item.description,item.category].join(' ').toLowerCase();};
                  var render=function(picker){
                    var input=picker.querySelector('[data-permission-input]');
                    var menu=picker.querySelector('[data-permission-menu]');
                    if(!input||!menu) return;
                    var query=input.value.trim().toLowerCase();
                    var items=suggestions.filter(function(item){return !query||searchable(item).indexOf(query)>=0;}).slice(0,14);
                    if(!items.length){menu.innerHTML='<div class="empty-state">No suggestions matched. You can still type a custom node.</div>';menu.hidden=false;return;}
                    menu.innerHTML=items.map(function(item){
                      var danger=item.dangerous?' permission-option-danger':'';
                      var badge=item.dangerous?'danger-badge':'';
                      var warning=item.dangerous?'<span class="permission-warning">Dangerous permission - only give this to trusted roles.</span>':'';
                      return '<button type="button" class="permission-option'+danger+'" data-node="'+esc(item.node)+'"><span class="permission-option-head"><span class="permission-label">'+esc(item.label)+'</span><span class="category-badge '+badge+'">'+esc(item.category)+'</span></span><code class="permission-node">'+esc(item.node)+'</code><span class="permission-desc">'+esc(item.description)+'</span>'+warning+'</button>';
                    }).join('');
                    menu.hidden=false;
                  };
                  document.querySelectorAll('[data-permission-picker]').forEach(function(picker){
                    var input=picker.querySelector('[data-permission-input]');
                    var menu=picker.querySelector('[data-permission-menu]');
                    if(!input||!menu) return;
                    menu.hidden=true;
                    input.addEventListener('focus',function(){render(picker);});
                    input.addEventListener('input',function(){render(picker);});
                    input.addEventListener('keydown',function(event){if(event.key==='Escape') menu.hidden=true;});
                    menu.addEventListener('mousedown',function(event){
                      var option=event.target.closest('[data-node]');
                      if(!option) return;
                      event.preventDefault();
                      input.value=option.dataset.node;
                      menu.hidden=true;
                      input.focus();
                    });
                  });
                  document.querySelectorAll('.permission-add-form').forEach(function(form){
                    form.addEventListener('submit',function(){
                      var input=form.querySelector('[name=permission]');
                      if(input) input.value=input.value.trim().toLowerCase();
                    });
                  });
                  document.addEventListener('mousedown',function(event){
                    document.querySelectorAll('[data-permission-menu]').forEach(function(menu){
                      if(!menu.closest('[data-permission-picker]')?.contains(event.target)) menu.hidden=true;
                    });
                  });
                })();
                """;
    }

    /**
     * Builds the sidebar links in a fixed order. The first argument of each item is the key that
     * layout callers pass as active, and it need not match the path: "default" maps to
     * /default-role.
     */
    private String nav(String active) {
        return "<nav class=\"nav\">"
                + navItem("dashboard", "Dashboard", "/dashboard", active)
                + navItem("roles", "Roles", "/roles", active)
                + navItem("players", "Players", "/players", active)
                + navItem("default", "Default Role", "/default-role", active)
                + navItem("settings", "Settings", "/settings", active)
                + navItem("logs", "Logs", "/logs", active)
                + navItem("help", "Help", "/help", active)
                + "</nav>";
    }

    /**
     * equals is called on the literal key, so a null active simply matches nothing.
     */
    private String navItem(String key, String label, String href, String active) {
        // Labels and paths are inserted unescaped, which holds only because nav passes fixed
        // literals. The active item gets class "active"; the others get an empty class attribute.
        return "<a class=\"" + (key.equals(active) ? "active" : "") + "\" href=\"" + href + "\">" + label + "</a>";
    }
}
